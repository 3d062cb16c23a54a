/*
 * Counts rooms toward a target rolled from the config's range. The first onPopulate call fixes
 * targetRooms and zeroes currentRooms, and incrementRoom advances the count. isExpired,
 * getProgress and getRemainingRooms then compare the two fields. Both counters are appended after
 * the base class's data in every serialized form, and a missing value reads back as 0.
 */
package selnenor.vault.core.vault.greed.risk.time;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;

import java.util.Optional;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;

public class GreedRiskRoomTime extends GreedRiskTime<GreedRiskTime.Config> {
    @Getter
    private int targetRooms;
    @Getter
    private int currentRooms;

    public GreedRiskRoomTime() {
        this(new Config());
    }

    public GreedRiskRoomTime(Config config) {
        super(config);
    }

    @Override
    public boolean onPopulate(RandomSource random) {
        // The base call marks this timer populated and returns the earlier flag, so the target is
        // rolled only once and a later call keeps the counted rooms; for example, a range rolling
        // 5 gives targetRooms 5 and currentRooms 0.
        boolean wasPopulated = super.onPopulate(random);

        if (!wasPopulated) {
            this.targetRooms = this.getConfig().getRange().get(random);
            this.currentRooms = 0;
        }

        return wasPopulated;
    }

    public void incrementRoom() {
        this.currentRooms++;
    }

    @Override
    public boolean isExpired() {
        // With the default constant-0 range, or before population, targetRooms is 0, so this is
        // already true.
        return this.currentRooms >= this.targetRooms;
    }

    @Override
    public float getProgress() {
        // Guards the division below; a non-positive target counts as complete.
        if (this.targetRooms <= 0) {
            return 1.0f;
        }
        // incrementRoom has no upper bound, so the ratio is clamped: 3 of 4 gives 0.75, and 6 of 4
        // gives 1.0.
        return Math.min(1.0f, (float) this.currentRooms / this.targetRooms);
    }

    public int getRemainingRooms() {
        // Clamped so that counting past the target reports 0 rather than a negative number.
        return Math.max(0, this.targetRooms - this.currentRooms);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        // The order must match readBits: base fields first, then the target, then the current
        // count.
        Adapters.INT_SEGMENTED_7.writeBits(this.targetRooms, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.currentRooms, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        this.targetRooms = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        this.currentRooms = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.targetRooms).ifPresent(tag -> nbt.m_128365_("targetRooms", tag));
            Adapters.INT.writeNbt(this.currentRooms).ifPresent(tag -> nbt.m_128365_("currentRooms", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        this.targetRooms = Adapters.INT.readNbt(nbt.m_128423_("targetRooms")).orElse(0);
        this.currentRooms = Adapters.INT.readNbt(nbt.m_128423_("currentRooms")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.targetRooms).ifPresent(tag -> json.addProperty("targetRooms", this.targetRooms));
            Adapters.INT.writeJson(this.currentRooms).ifPresent(tag -> json.addProperty("currentRooms", this.currentRooms));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        this.targetRooms = Adapters.INT.readJson(json.get("targetRooms")).orElse(0);
        this.currentRooms = Adapters.INT.readJson(json.get("currentRooms")).orElse(0);
    }
}
