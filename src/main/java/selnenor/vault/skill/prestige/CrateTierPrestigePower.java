/*
 * Gives a prestige power an integer extra tier, 1 by default, and keeps it through the bit, NBT,
 * JSON and byte-buffer round trips used by the parent. Every write appends the tier after the
 * parent's own data, and every read consumes it in the same position. Each read falls back to 1
 * whenever the adapter returns nothing.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class CrateTierPrestigePower extends PrestigePower {

    private int extraTier;

    public CrateTierPrestigePower() {
        super();
        this.extraTier = 1;
    }

    public CrateTierPrestigePower(int extraTier) {
        super();
        this.extraTier = extraTier;
    }

    /**
     * Takes no knowledge cost; the parent's three-argument constructor receives unlock level,
     * learn point cost and regret cost.
     */
    public CrateTierPrestigePower(
        int unlockLevel,
        int learnPointCost,
        int regretCost,
        int extraTier
    ) {
        super(unlockLevel, learnPointCost, regretCost);
        this.extraTier = extraTier;
    }

    public int getExtraTier() {
        return extraTier;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT.writeBits(extraTier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.extraTier = Adapters.INT.readBits(buffer).orElse(1);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT
                .writeNbt(extraTier)
                .ifPresent(tag -> nbt.m_128365_("extraTier", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A compound without an extraTier entry loads with tier 1 instead of failing.
        this.extraTier = Adapters.INT.readNbt(nbt.m_128423_("extraTier")).orElse(1);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT
                .writeJson(extraTier)
                .ifPresent(element -> json.add("extraTier", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.extraTier = Adapters.INT.readJson(json.get("extraTier")).orElse(1);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        super.writeBytes(buffer);
        Adapters.INT.writeBytes(extraTier, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        // Byte reads depend on position, so this must run only after the parent has read exactly
        // what its writeBytes wrote.
        super.readBytes(buffer);
        this.extraTier = Adapters.INT.readBytes(buffer).orElse(1);
    }
}
