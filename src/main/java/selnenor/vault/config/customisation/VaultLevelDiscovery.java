/*
 * Unlocks a customisation once a player's vault level reaches a stored threshold, and stores that
 * threshold under the key "level" in both NBT and JSON. The read methods overwrite the field and
 * fall back to 0 when the adapter yields no value.
 */
package selnenor.vault.config.customisation;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;

public class VaultLevelDiscovery extends CustomisationDiscovery {
    private int level;

    /**
     * Leaves level at 0 until readNbt or readJson sets it.
     */
    public VaultLevelDiscovery() {
    }

    public VaultLevelDiscovery(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // The check is inclusive: with a threshold of 10, a player at level 10 passes and one at
        // level 9 does not.
        return PlayerVaultStatsData.get(player.m_183503_())
                .getVaultStats(player).getVaultLevel() >= level;
    }

    @Override
    public Component getRequirementText(String customisationType) {
        return new TextComponent("Reach level " + level + " to use this " + customisationType).m_130940_(ChatFormatting.WHITE);
    }

    @Override
    public String getShortRequirement() {
        return "Level " + level;
    }

    @Override
    public int getSortKey() {
        // A higher level is a harder requirement
        return level;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        // If the adapter writes nothing, the tag is still returned without a "level" key, so
        // readNbt later gives 0.
        Adapters.INT.writeNbt(level).ifPresent(tag -> nbt.m_128365_("level", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        level = Adapters.INT.readNbt(nbt.m_128423_("level")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.INT.writeJson(level).ifPresent(tag -> json.add("level", tag));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        level = Adapters.INT.readJson(json.get("level")).orElse(0);
    }
}
