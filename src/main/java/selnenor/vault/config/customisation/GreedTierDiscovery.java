/*
 * A customisation requirement met once the player's greed tier reaches a given value. It supplies
 * requirement text, a sort key in the 100000 band, and round-trips the tier through NBT and JSON
 * under "tier".
 */
package selnenor.vault.config.customisation;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;

public class GreedTierDiscovery extends CustomisationDiscovery {

    /**
     * Zero when built through the no-argument constructor, until readNbt or readJson sets it.
     */
    private int tier;

    public GreedTierDiscovery() {
    }

    public GreedTierDiscovery(int tier) {
        this.tier = tier;
    }

    public int getTier() {
        return this.tier;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Uses >=, so reaching the exact tier qualifies. For example, tier 1 (the seeded STAR
        // emblem) passes at greed tier 1 or higher.
        return PlayerGreedTreeData.get(player.m_183503_()).getGreedTier(player) >= this.tier;
    }

    @Override
    public Component getRequirementText(String customisationType) {
        return new TextComponent("Reach Greed Tier " + this.tier + " to use this " + customisationType)
                .m_130940_(ChatFormatting.WHITE);
    }

    @Override
    public String getShortRequirement() {
        return "Greed Tier " + this.tier;
    }

    @Override
    public int getSortKey() {
        // The 100000 band places greed requirements before bounty ranks and god reputation. For
        // example, tier 3 gives 100003.
        return 100000 + this.tier;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        Adapters.INT.writeNbt(this.tier).ifPresent(tag -> nbt.m_128365_("tier", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // When the adapter yields nothing for "tier", the tier falls back to 0.
        this.tier = Adapters.INT.readNbt(nbt.m_128423_("tier")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.INT.writeJson(this.tier).ifPresent(tag -> json.add("tier", tag));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Same fallback to 0 as readNbt, applied to the JSON "tier" member.
        this.tier = Adapters.INT.readJson(json.get("tier")).orElse(0);
    }
}
