/*
 * Stores one chance value for a prestige power and serializes it after the parent's fields through
 * NBT, JSON, bits and bytes. Each format uses the nullable float adapter under the key "chance".
 * Any read that finds no value falls back to 0, the same as the field default.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class TemporalShardChancePrestigePower extends PrestigePower {
    /**
     * Starts at 0, so an instance built with no arguments carries no chance until a read fills it
     * in.
     */
    private float chance = 0;

    public TemporalShardChancePrestigePower() {
    }

    public TemporalShardChancePrestigePower(float chance) {
        // Stores the argument without any range check, unlike the clamping constructors of
        // ToolDurabilityPrestigePower.
        this.chance = chance;
    }

    public float getChance() {
        return this.chance;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.asNullable().writeNbt(chance).ifPresent(tag -> nbt.m_128365_("chance", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.chance = Adapters.FLOAT.asNullable().readNbt(nbt.m_128423_("chance")).orElse(0F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.asNullable().writeJson(chance).ifPresent(tag -> json.add("chance", tag));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.chance = Adapters.FLOAT.asNullable().readJson(json.get("chance")).orElse(0F);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Written after the parent's bits, so readBits must read in that same order to stay
        // aligned.
        Adapters.FLOAT.asNullable().writeBits(chance, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.chance = Adapters.FLOAT.asNullable().readBits(buffer).orElse(0F);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        super.writeBytes(buffer);
        Adapters.FLOAT.asNullable().writeBytes(chance, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        super.readBytes(buffer);
        this.chance = Adapters.FLOAT.asNullable().readBytes(buffer).orElse(0F);
    }
}
