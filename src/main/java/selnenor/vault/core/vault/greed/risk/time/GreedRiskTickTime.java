/*
 * Counts ticks toward a target rolled from the config's range. The first onPopulate fixes
 * targetTicks and resets currentTicks, and each tick() call adds one. isExpired, getProgress and
 * getRemainingTicks compare the two counters. Serialization writes the base class's data first and
 * then both counters, and each counter defaults to 0 when it is absent on read.
 */
package selnenor.vault.core.vault.greed.risk.time;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;

import java.util.Optional;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;

public class GreedRiskTickTime extends GreedRiskTime<GreedRiskTime.Config> {
    @Getter
    private int targetTicks;
    @Getter
    private int currentTicks;

    public GreedRiskTickTime() {
        this(new Config());
    }

    public GreedRiskTickTime(Config config) {
        super(config);
    }

    @Override
    public boolean onPopulate(RandomSource random) {
        // The target is rolled and the count reset only when the base reports it was not yet
        // populated, so repopulating keeps elapsed ticks; a range rolling 200 yields targetTicks
        // 200 and currentTicks 0.
        boolean wasPopulated = super.onPopulate(random);

        if (!wasPopulated) {
            this.targetTicks = this.getConfig().getRange().get(random);
            this.currentTicks = 0;
        }

        return wasPopulated;
    }

    public void tick() {
        this.currentTicks++;
    }

    @Override
    public boolean isExpired() {
        // A target of 0, from the default Config or an unpopulated instance, makes this true at
        // once.
        return this.currentTicks >= this.targetTicks;
    }

    @Override
    public float getProgress() {
        // Avoids dividing by zero; a non-positive target reports full progress.
        if (this.targetTicks <= 0) {
            return 1.0f;
        }
        // tick() keeps counting past the target, so the result is capped: 50 of 200 gives 0.25,
        // and 250 of 200 gives 1.0.
        return Math.min(1.0f, (float) this.currentTicks / this.targetTicks);
    }

    public int getRemainingTicks() {
        // Clamped so that overshooting the target reports 0 rather than a negative count.
        return Math.max(0, this.targetTicks - this.currentTicks);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        Adapters.INT_SEGMENTED_7.writeBits(this.targetTicks, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.currentTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        // Reads in the same order writeBits wrote: base fields, then the target, then the current
        // count.
        this.targetTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        this.currentTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.targetTicks).ifPresent(tag -> nbt.m_128365_("targetTicks", tag));
            Adapters.INT.writeNbt(this.currentTicks).ifPresent(tag -> nbt.m_128365_("currentTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        this.targetTicks = Adapters.INT.readNbt(nbt.m_128423_("targetTicks")).orElse(0);
        this.currentTicks = Adapters.INT.readNbt(nbt.m_128423_("currentTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.targetTicks).ifPresent(tag -> json.addProperty("targetTicks", this.targetTicks));
            Adapters.INT.writeJson(this.currentTicks).ifPresent(tag -> json.addProperty("currentTicks", this.currentTicks));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        this.targetTicks = Adapters.INT.readJson(json.get("targetTicks")).orElse(0);
        this.currentTicks = Adapters.INT.readJson(json.get("currentTicks")).orElse(0);
    }
}
