/*
 * Holds a count of extra seconds, 10 by default, and exposes it as ticks, while unlock and removal
 * change nothing on the player. The count is carried through bit, NBT and JSON forms after the
 * superclass data, each falling back to 10 when the value is missing.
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

public class VaultTimeGreedNode extends GreedNode {

    @Getter @Setter
    protected int additionalSeconds = 10;

    public int getAdditionalTicks() {
        // Twenty ticks per second, so the default 10 seconds gives 200 ticks.
        return this.additionalSeconds * 20;
    }

    @Override
    public void onUnlock(ServerPlayer player) {

    }

    @Override
    public void onRemove(ServerPlayer player) {

    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT.writeBits(this.additionalSeconds, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.additionalSeconds = Adapters.INT.readBits(buffer).orElse(10);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128405_("additionalSeconds", this.additionalSeconds);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.additionalSeconds = nbt.m_128451_("additionalSeconds");
        // An absent key and an explicit 0 both read as 0 here and both become 10, so a stored 0
        // does not survive an NBT round trip, though readJson keeps it.
        if (this.additionalSeconds == 0) {
            this.additionalSeconds = 10;
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            json.addProperty("additionalSeconds", this.additionalSeconds);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.additionalSeconds = json.has("additionalSeconds") ? json.get("additionalSeconds").getAsInt() : 10;
    }
}
