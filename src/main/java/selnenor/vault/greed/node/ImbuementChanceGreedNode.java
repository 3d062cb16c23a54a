/*
 * Stores a float imbuement chance, default 0.1, and writes it after the parent's data in the bit,
 * NBT and JSON forms. Unlocking and removal do nothing here.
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

public class ImbuementChanceGreedNode extends GreedNode {

    @Getter @Setter
    protected float imbuementChance = 0.1F;

    @Override
    public void onUnlock(ServerPlayer player) {

    }

    @Override
    public void onRemove(ServerPlayer player) {

    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.imbuementChance, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Falls back to 0.1 when the buffer yields no value.
        this.imbuementChance = Adapters.FLOAT.readBits(buffer).orElse(0.1F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128350_("imbuementChance", this.imbuementChance);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.imbuementChance = nbt.m_128457_("imbuementChance");

        // A read value of 0 is treated as unset and becomes 0.1, so a stored 0 reads back as 0.1
        // here, though the bit and JSON readers keep 0.
        if (this.imbuementChance == 0.0F) {
            this.imbuementChance = 0.1F;
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("imbuementChance", this.imbuementChance);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Only a missing key gives 0.1; a present key, even 0, is used as is.
        this.imbuementChance = json.has("imbuementChance") ? json.get("imbuementChance").getAsFloat() : 0.1F;
    }
}
