/*
 * Describes one hoard mote's flight and hover entirely from its fields and a birth tick, so its
 * position for any tick is computed rather than sent. positionAt gives the arc during the flight
 * and a small bob afterwards, while isLanded and isFaded are age checks. write and read carry
 * every field but bornTick, which read sets to 0 and bornAt can rebase.
 */
package selnenor.vault.entity.boss.vessel;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * One coin or reputation mote thrown across the Vessel's floor. Its position is derived
 * from the tick it was born ({@link #bornTick}).
 */
public record VesselHoardMote(
        int id,
        boolean reputation,
        double startX,
        double startZ,
        double targetX,
        double targetZ,
        float startHeight,
        float floatHeight,
        float peakHeight,
        int bornTick,
        int flightTicks,
        int lifeTicks,
        float bobPhase,
        int autoCollectTicks
) {

    private static final double BOB_HEIGHT = 0.08;
    private static final double BOB_TICKS_PER_RADIAN = 9;
    private static final double BOB_PHASE_TICKS = 10;

    public Vec3 positionAt(double tick, double floorY) {
        double age = tick - this.bornTick;
        if (age <= this.flightTicks) {
            // A negative age, before the birth tick, is clamped to the start point.
            double share = Math.max(0, age / this.flightTicks);
            // A parabolic arc from the start height to the float height, rising towards the peak height.
            double arc = 4 * share * (1 - share);
            // Height moves linearly from the start to the float height, plus an arc term that is 0
            // at both ends and 1 halfway; with start 2.6, float 1.0 and peak 3.0, halfway gives
            // 2.6 - 0.8 + 0.4 = 2.2.
            double height = this.startHeight + (this.floatHeight - this.startHeight) * share
                    + arc * (this.peakHeight - Math.max(this.startHeight, this.floatHeight));
            return new Vec3(
                    this.startX + (this.targetX - this.startX) * share,
                    floorY + height,
                    this.startZ + (this.targetZ - this.startZ) * share);
        }

        // After the flight the mote hovers at its target with a bob of 0.08 blocks, its phase
        // shifted by bobPhase times 10 ticks.
        double bob = Math.sin((tick + this.bobPhase * BOB_PHASE_TICKS) / BOB_TICKS_PER_RADIAN) * BOB_HEIGHT;
        return new Vec3(this.targetX, floorY + this.floatHeight + bob, this.targetZ);
    }

    public boolean isLanded(double tick) {
        // A mote counts as landed once more than half its flight has passed; with 20 flight ticks,
        // that is from age 11, and pickup in VesselHoard waits for it.
        return tick - this.bornTick > this.flightTicks * 0.5;
    }

    public boolean isFaded(double tick) {
        return tick - this.bornTick > this.lifeTicks;
    }

    public boolean isAutoCollected() {
        // The value -1 (VesselHoard's NO_AUTO_COLLECT) leaves the mote on the floor.
        return this.autoCollectTicks >= 0;
    }

    public VesselHoardMote bornAt(int tick) {
        return new VesselHoardMote(this.id, this.reputation, this.startX, this.startZ, this.targetX, this.targetZ,
                this.startHeight, this.floatHeight, this.peakHeight, tick, this.flightTicks, this.lifeTicks,
                this.bobPhase, this.autoCollectTicks);
    }

    // <editor-fold desc="Wire">

    public void write(FriendlyByteBuf buffer) {
        // The field order must match read exactly; bornTick is not written.
        buffer.m_130130_(this.id);
        buffer.writeBoolean(this.reputation);

        buffer.writeDouble(this.startX);
        buffer.writeDouble(this.startZ);
        buffer.writeDouble(this.targetX);
        buffer.writeDouble(this.targetZ);
        buffer.writeFloat(this.startHeight);
        buffer.writeFloat(this.floatHeight);
        buffer.writeFloat(this.peakHeight);
        buffer.m_130130_(this.flightTicks);
        buffer.m_130130_(this.lifeTicks);
        buffer.writeFloat(this.bobPhase);
        buffer.m_130130_(this.autoCollectTicks);
    }

    public static VesselHoardMote read(FriendlyByteBuf buffer) {
        return new VesselHoardMote(
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                0,
                buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat(), buffer.m_130242_());
    }

    // </editor-fold>
}
