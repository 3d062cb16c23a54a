/*
 * Prestige power that shortens a bounty cooldown by a set number of minutes, or removes it
 * entirely when that number is 1000 or more. getReducedCooldown converts the minutes to seconds
 * and subtracts them from a cooldown given in seconds. Each of the four serialization pairs (bits,
 * NBT, JSON, bytes) handles the parent's fields first and this value second, and every read falls
 * back to 1000 when nothing comes back.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class BountyCooldownReductionPrestigePower extends PrestigePower {

    // The number of minutes to reduce the cooldown by.
    // If this amount >= 1000, cooldown is fully removed
    private int minutesReduction = 1000; // Default to remove all cooldown

    public BountyCooldownReductionPrestigePower() {
    }

    /**
     * Leaves the parent's unlock level and point costs at whatever its no-argument constructor
     * sets.
     */
    public BountyCooldownReductionPrestigePower(int minutesReduction) {
        this.minutesReduction = minutesReduction;
    }

    public BountyCooldownReductionPrestigePower(int unlockLevel, int learnPointCost, int regretPointCost, int minutesReduction) {
        super(unlockLevel, learnPointCost, regretPointCost);
        this.minutesReduction = minutesReduction;
    }

    public int getMinutesReduction() {
        return minutesReduction;
    }

    public boolean removesAllCooldown() {
        // The threshold is inclusive, so a value of exactly 1000 already counts as full removal.
        return minutesReduction >= 1000;
    }

    /**
     * Calculates the reduced cooldown in seconds.
     * If minutesReduction >= 1000, returns 0 (no cooldown).
     * @param originalCooldownSeconds The original cooldown in seconds
     * @return The reduced cooldown in seconds
     */
    public long getReducedCooldown(long originalCooldownSeconds) {
        if (removesAllCooldown()) {
            return 0L;
        }
        
        // The multiplication is done in long through 60L. Example: 5 minutes gives 300 seconds, so
        // a 600-second cooldown becomes 300, and a 200-second cooldown is clamped to 0 by the max
        // below.
        long reductionSeconds = minutesReduction * 60L;
        return Math.max(0L, originalCooldownSeconds - reductionSeconds);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.INT.writeBits(minutesReduction, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Reads must keep the same order as writeBits. A missing value falls back to 1000, which
        // means full removal rather than zero reduction.
        this.minutesReduction = Adapters.INT.readBits(buffer).orElse(1000);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // The key is only added when the parent returns a tag; an empty parent result yields
            // no NBT at all.
            Adapters.INT.writeNbt(minutesReduction).ifPresent(tag -> nbt.m_128365_("minutesReduction", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.minutesReduction = Adapters.INT.readNbt(nbt.m_128423_("minutesReduction")).orElse(1000);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(minutesReduction).ifPresent(element -> json.add("minutesReduction", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // When the "minutesReduction" key is absent, the value falls back to 1000, so the cooldown
        // is removed.
        this.minutesReduction = Adapters.INT.readJson(json.get("minutesReduction")).orElse(1000);
    }

    @Override
    public void writeBytes(ByteBuf buffer) {
        super.writeBytes(buffer);
        Adapters.INT.writeBytes(minutesReduction, buffer);
    }

    @Override
    public void readBytes(ByteBuf buffer) {
        super.readBytes(buffer);
        this.minutesReduction = Adapters.INT.readBytes(buffer).orElse(1000);
    }
}
