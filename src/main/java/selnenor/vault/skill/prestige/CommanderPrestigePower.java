/*
 * Adds a float duration multiplier to a prestige power, defaulting to 2.0, and serializes it after
 * the parent's fields in bit, NBT, JSON and byte-buffer form. Reads follow the same order as
 * writes, parent first and multiplier second, or the stream readers would take parent data as the
 * float. A missing value on any read falls back to 2.0 rather than failing.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class CommanderPrestigePower extends PrestigePower {

    /**
     * For example, a stored 1.5 reads back through readJson as 1.5, while a JSON object lacking
     * durationMultiplier reads back as 2.0.
     */
    private float durationMultiplier;

    public CommanderPrestigePower() {
        super();
        this.durationMultiplier = 2.0f;
    }

    public CommanderPrestigePower(float durationMultiplier) {
        super();
        this.durationMultiplier = durationMultiplier;
    }

    /**
     * Uses the parent's three-argument constructor, so no knowledge cost is passed here.
     */
    public CommanderPrestigePower(
        int unlockLevel,
        int learnPointCost,
        int regretCost,
        float durationMultiplier
    ) {
        super(unlockLevel, learnPointCost, regretCost);
        this.durationMultiplier = durationMultiplier;
    }

    public float getDurationMultiplier() {
        return durationMultiplier;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(durationMultiplier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.durationMultiplier = Adapters.FLOAT.readBits(buffer).orElse(2.0f);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT
                .writeNbt(durationMultiplier)
                .ifPresent(tag -> nbt.m_128365_("durationMultiplier", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.durationMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("durationMultiplier")).orElse(2.0f);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // Nothing is added when the parent returns no JSON object; the multiplier is only added to
        // an existing object.
        return super.writeJson().map(json -> {
            Adapters.FLOAT
                .writeJson(durationMultiplier)
                .ifPresent(element -> json.add("durationMultiplier", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.durationMultiplier = Adapters.FLOAT.readJson(json.get("durationMultiplier")).orElse(2.0f);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        super.writeBytes(buffer);
        Adapters.FLOAT.writeBytes(durationMultiplier, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        super.readBytes(buffer);
        this.durationMultiplier = Adapters.FLOAT.readBytes(buffer).orElse(2.0f);
    }
}
