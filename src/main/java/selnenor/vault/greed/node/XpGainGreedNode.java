/*
 * Holds an XP multiplier, 0.1 by default, with no change made to the player on unlock or removal.
 * The value is carried through bit, NBT and JSON forms after the superclass data, each falling
 * back to 0.1 when missing.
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

public class XpGainGreedNode extends GreedNode {

    @Getter @Setter
    protected float xpMultiplier = 0.1F;

    @Override
    public void onUnlock(ServerPlayer player) {

    }

    @Override
    public void onRemove(ServerPlayer player) {

    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.xpMultiplier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.xpMultiplier = Adapters.FLOAT.readBits(buffer).orElse(0.1F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128350_("xpMultiplier", this.xpMultiplier);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.xpMultiplier = nbt.m_128457_("xpMultiplier");
        // A missing key and a stored 0 are both read as 0 here and replaced by 0.1, so 0 cannot be
        // kept through NBT, whereas JSON keeps an explicit 0.
        if (this.xpMultiplier == 0F) {
            this.xpMultiplier = 0.1F;
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("xpMultiplier", this.xpMultiplier);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Only an absent key gives the default; a present key is read with getAsFloat, so it must
        // hold a number.
        this.xpMultiplier = json.has("xpMultiplier") ? json.get("xpMultiplier").getAsFloat() : 0.1F;
    }
}
