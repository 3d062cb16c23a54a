/*
 * Grants a number of skill points, default 1, through the player's vault stats when the node is
 * unlocked, and takes the same number back when it is removed. The count follows the parent's data
 * in the bit, NBT and JSON forms.
 */
package selnenor.vault.greed.node;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.greed.GreedNode;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class SkillPointGreedNode extends GreedNode {

    @Getter @Setter
    protected int skillPoints = 1;

    @Override
    public void onUnlock(ServerPlayer player) {
        // The stats data is looked up from the player's level on each call, and the current
        // skillPoints value is the amount added.
        PlayerVaultStatsData.get(player.m_183503_()).addSkillPoints(player, this.skillPoints);
    }

    @Override
    public void onRemove(ServerPlayer player) {
        // Removal subtracts whatever skillPoints holds at that moment, so changing the field in
        // between makes the two differ; e.g. unlocking with 2 and removing with 3 nets -1.
        PlayerVaultStatsData.get(player.m_183503_()).addSkillPoints(player, -this.skillPoints);
    }

    /**
     * Overridden empty, so a rebuild runs none of the parent's rebuild code for this node.
     */
    @Override
    public void onRebuild(ServerPlayer player) {

    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT.writeBits(this.skillPoints, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.skillPoints = Adapters.INT.readBits(buffer).orElse(1);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128405_("skillPoints", this.skillPoints);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.skillPoints = nbt.m_128451_("skillPoints");

        // A read value of 0 is treated as unset and becomes 1, so a node cannot hold 0 points
        // through NBT.
        if (this.skillPoints == 0) {
            this.skillPoints = 1;
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("skillPoints", this.skillPoints);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Only a missing key falls back to 1; a present 0 or negative count is kept.
        this.skillPoints = json.has("skillPoints") ? json.get("skillPoints").getAsInt() : 1;
    }
}
