/*
 * A customisation requirement met once the player's reputation with every VaultGod reaches a
 * threshold. It supplies requirement text, a sort key in the 300000 band, and round-trips the
 * threshold through NBT and JSON under "reputation".
 */
package selnenor.vault.config.customisation;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.world.data.PlayerReputationData;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;

public class GodReputationDiscovery extends CustomisationDiscovery {

    /**
     * Zero when built through the no-argument constructor, until readNbt or readJson sets it.
     */
    private int reputation;

    public GodReputationDiscovery() {
    }

    public GodReputationDiscovery(int reputation) {
        this.reputation = reputation;
    }

    public int getReputation() {
        return this.reputation;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Fails as soon as any single god falls below the threshold. For example, with a threshold
        // of 10 and reputations of 12, 9 and 15, the check stops at 9 and returns false.
        for (VaultGod god : VaultGod.values()) {
            if (PlayerReputationData.getReputation(player.m_142081_(), god) < this.reputation) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Component getRequirementText(String customisationType) {
        return new TextComponent("Reach " + this.reputation + " reputation with every god to use this " + customisationType)
                .m_130940_(ChatFormatting.WHITE);
    }

    @Override
    public String getShortRequirement() {
        return "Gods " + this.reputation + " rep";
    }

    @Override
    public int getSortKey() {
        // The 300000 band sorts reputation requirements after bounty ranks. For example, a
        // threshold of 50 gives 300050.
        return 300000 + this.reputation;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        // Written only when the adapter produces a tag. The compound is returned either way.
        Adapters.INT.writeNbt(this.reputation).ifPresent(tag -> nbt.m_128365_("reputation", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // When the adapter yields nothing for "reputation", the threshold falls back to 0.
        this.reputation = Adapters.INT.readNbt(nbt.m_128423_("reputation")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.INT.writeJson(this.reputation).ifPresent(tag -> json.add("reputation", tag));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // Same fallback to 0 as readNbt, applied to the JSON "reputation" member.
        this.reputation = Adapters.INT.readJson(json.get("reputation")).orElse(0);
    }
}
