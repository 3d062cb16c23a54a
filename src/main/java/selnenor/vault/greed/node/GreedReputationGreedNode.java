/*
 * Stores a float reputation multiplier, default 0.25, and carries it after the parent's data in
 * the bit, NBT and JSON forms. Unlocking and removal do nothing here.
 */
package selnenor.vault.greed.node;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.greed.GreedNode;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class GreedReputationGreedNode extends GreedNode {

    @Getter @Setter
    protected float reputationMultiplier = 0.25F;

    @Override
    public void onUnlock(ServerPlayer player) {

    }

    @Override
    public void onRemove(ServerPlayer player) {

    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.reputationMultiplier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Falls back to 0.25 when the buffer yields no value.
        this.reputationMultiplier = Adapters.FLOAT.readBits(buffer).orElse(0.25F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128350_("reputationMultiplier", this.reputationMultiplier);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.reputationMultiplier = nbt.m_128457_("reputationMultiplier");

        // A read value of 0 is treated as unset and becomes 0.25, so a stored 0 reads back as 0.25
        // here, while the bit and JSON readers keep 0.
        if (this.reputationMultiplier == 0.0F) {
            this.reputationMultiplier = 0.25F;
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("reputationMultiplier", this.reputationMultiplier);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Only a missing key falls back to 0.25; a present key is taken as given, including 0.
        this.reputationMultiplier = json.has("reputationMultiplier") ? json.get("reputationMultiplier").getAsFloat() : 0.25F;
    }
}
