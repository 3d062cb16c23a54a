/*
 * Holds the settings for a prestige power that adds a flat extra capacity or, when a positive
 * multiplier is set, works in multiply mode. It moves both values through bit, NBT, JSON and byte
 * serialization. Every path handles the parent's fields first, then extraCapacity, then
 * capacityMultiplier, and the matching reader and writer must keep that order. Absent values fall
 * back to 50 and 0, the same as the field initialisers.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class SuperCrystalsPrestigePower extends PrestigePower {
    private int extraCapacity = 50;
    /**
     * No constructor sets this field, so it changes only when a read method loads it, and
     * instances built in code stay out of multiply mode.
     */
    private float capacityMultiplier = 0;

    public SuperCrystalsPrestigePower() {
    }

    /**
     * The parent's fields keep whatever its no-argument constructor gives them.
     */
    public SuperCrystalsPrestigePower(int extraCapacity) {
        this.extraCapacity = extraCapacity;
    }

    public SuperCrystalsPrestigePower(int levelsRequired, int cost, int regretCost, int extraCapacity) {
        super(levelsRequired, cost, regretCost);
        this.extraCapacity = extraCapacity;
    }

    public int getExtraCapacity() {
        return this.extraCapacity;
    }

    public float getCapacityMultiplier() {
        return this.capacityMultiplier;
    }

    /**
     * Only a value above zero turns on multiply mode, so zero and negative values leave the flat
     * extra capacity in effect.
     */
    public boolean isMultiplyMode() {
        return this.capacityMultiplier > 0;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // These adapters are the plain ones, not the nullable form that the other powers here use
        // for their floats.
        Adapters.INT.writeBits(extraCapacity, buffer);
        Adapters.FLOAT.writeBits(capacityMultiplier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing value reads back as 50, matching the field initialiser, so it equals what a
        // fresh instance would hold.
        this.extraCapacity = Adapters.INT.readBits(buffer).orElse(50);
        this.capacityMultiplier = Adapters.FLOAT.readBits(buffer).orElse(0F);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(extraCapacity).ifPresent(tag -> nbt.m_128365_("extraCapacity", tag));
            Adapters.FLOAT.writeNbt(capacityMultiplier).ifPresent(tag -> nbt.m_128365_("capacityMultiplier", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.extraCapacity = Adapters.INT.readNbt(nbt.m_128423_("extraCapacity")).orElse(50);
        this.capacityMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("capacityMultiplier")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(extraCapacity).ifPresent(element -> json.add("extraCapacity", element));
            Adapters.FLOAT.writeJson(capacityMultiplier).ifPresent(element -> json.add("capacityMultiplier", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.extraCapacity = Adapters.INT.readJson(json.get("extraCapacity")).orElse(50);
        this.capacityMultiplier = Adapters.FLOAT.readJson(json.get("capacityMultiplier")).orElse(0F);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        super.writeBytes(buffer);
        Adapters.INT.writeBytes(extraCapacity, buffer);
        Adapters.FLOAT.writeBytes(capacityMultiplier, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        super.readBytes(buffer);
        this.extraCapacity = Adapters.INT.readBytes(buffer).orElse(50);
        this.capacityMultiplier = Adapters.FLOAT.readBytes(buffer).orElse(0F);
    }
}
