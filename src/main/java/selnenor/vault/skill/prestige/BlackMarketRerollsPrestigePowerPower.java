/*
 * Extends a prestige power with one integer cost multiplier and carries it through four
 * serialization forms: bit buffer, NBT, JSON and Netty byte buffer. Each write method lets the
 * parent write its own fields first and then appends the multiplier. Each read mirrors that order,
 * so parent data must come first. Wherever the adapter yields nothing, the multiplier falls back
 * to 3, the same value the no-argument constructor sets.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class BlackMarketRerollsPrestigePowerPower extends PrestigePower {

    /**
     * Defaults to 3 from the no-argument constructor, and from all four read methods when the
     * stored value is absent.
     */
    private int costMultiplier;

    public BlackMarketRerollsPrestigePowerPower() {
        super();
        this.costMultiplier = 3;
    }

    public BlackMarketRerollsPrestigePowerPower(int costMultiplier) {
        super();
        this.costMultiplier = costMultiplier;
    }

    public BlackMarketRerollsPrestigePowerPower(
        int unlockLevel,
        int learnPointCost,
        int knowledgeCost,
        int regretCost,
        int costMultiplier
    ) {
        super(unlockLevel, learnPointCost, knowledgeCost, regretCost);
        this.costMultiplier = costMultiplier;
    }

    public int getCostMultiplier() {
        return costMultiplier;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT.writeBits(costMultiplier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.costMultiplier = Adapters.INT.readBits(buffer).orElse(3);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // If the parent produces no compound, the Optional stays empty and the multiplier is not
        // written at all. Otherwise the adapter's tag is handed to m_128365_ under the key
        // costMultiplier, and the same compound is returned.
        return super.writeNbt().map(nbt -> {
            Adapters.INT
                .writeNbt(costMultiplier)
                .ifPresent(tag -> nbt.m_128365_("costMultiplier", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.costMultiplier = Adapters.INT.readNbt(nbt.m_128423_("costMultiplier")).orElse(3);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT
                .writeJson(costMultiplier)
                .ifPresent(element -> json.add("costMultiplier", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.costMultiplier = Adapters.INT.readJson(json.get("costMultiplier")).orElse(3);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        super.writeBytes(buffer);
        Adapters.INT.writeBytes(costMultiplier, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        super.readBytes(buffer);
        this.costMultiplier = Adapters.INT.readBytes(buffer).orElse(3);
    }
}
