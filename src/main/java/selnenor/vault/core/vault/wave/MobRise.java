/*
 * Raises a mob from below its resting height up to it over a fixed number of steps, and saves that
 * progress to NBT. begin places and holds the mob and returns the rise. Each later call to step
 * raises the mob by heightAt for the steps still left, and the last step frees it. release jumps
 * straight to the end. write and read store the four numbers under the same keys.
 */
package selnenor.vault.core.vault.wave;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Animates a mob spawning into the world as a rise from below its standing spot. Each step moves
 * the mob up a fixed fraction of the way to its resting height.
 */
public final class MobRise {

    private static final String FROM = "from";
    private static final String TO = "to";
    private static final String TOTAL = "total";
    private static final String LEFT = "left";

    private final double fromY;
    private final double toY;
    /**
     * Both begin and read make this at least 1, so the division in heightAt always has a nonzero
     * divisor.
     */
    private final int total;

    /** Steps left until the rise finishes. */
    private int left;

    private MobRise(double fromY, double toY, int total, int left) {
        this.fromY = fromY;
        this.toY = toY;
        this.total = total;
        this.left = left;
    }

    /**
     * Begins a rise: places the mob its own height below {@code standY} and holds it while it rises
     * over {@code riseTicks} steps (at least one).
     */
    public static MobRise begin(Mob mob, double x, double standY, double z, float yaw, int riseTicks) {
        int total = Math.max(1, riseTicks);
        // Example: a mob 2 blocks tall with standY 64 gets fromY 62 and toY 64, with left starting
        // equal to total.
        MobRise rise = new MobRise(standY - mob.m_20206_(), standY, total, total);
        mob.m_7678_(x, rise.fromY, z, yaw, 0);
        MobRise.hold(mob, true);
        return rise;
    }

    /**
     * Advances the rise one step. Returns {@code true} once the rise is complete, also when it
     * already was.
     */
    public boolean step(Mob mob) {
        if (this.left <= 0) {
            return true;
        }
        this.left--;
        // left is decremented before the height is worked out, so the first step already moves the
        // mob. With total 4 the steps give left 3, 2, 1, 0 and heights 62.5, 63, 63.5, 64 in the
        // example above. X and Z are kept from the mob's current position.
        mob.m_6034_(mob.m_20185_(), heightAt(this.fromY, this.toY, this.left, this.total), mob.m_20189_());
        boolean done = this.left == 0;
        // hold runs on every step, so the mob's motion is zeroed each time. Only the final step
        // passes false.
        MobRise.hold(mob, !done);
        return done;
    }

    /**
     * Ends the rise immediately: the mob stands at its resting height and is no longer held.
     */
    public void release(Mob mob) {
        this.left = 0;
        mob.m_6034_(mob.m_20185_(), this.toY, mob.m_20189_());
        MobRise.hold(mob, false);
    }

    /** The height of a rise with {@code ticksLeft} of its {@code total} steps remaining. */
    public static double heightAt(double fromY, double toY, int ticksLeft, int total) {
        // share rises linearly from 0 when ticksLeft equals total to 1 when ticksLeft is zero. For
        // example, 1 step left of 4 gives 0.75.
        double share = 1.0 - ((double) ticksLeft / total);
        return fromY + (toY - fromY) * share;
    }

    /** Holds the mob still while rising (no physics, gravity or AI, invulnerable) or frees it, and stops its motion. */
    public static void hold(Mob mob, boolean rising) {
        mob.f_19794_ = rising;
        mob.m_20242_(rising);
        mob.m_21557_(rising);
        mob.m_20331_(rising);
        mob.m_20256_(Vec3.f_82478_);
    }

    public CompoundTag write() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128347_(FROM, this.fromY);
        nbt.m_128347_(TO, this.toY);
        nbt.m_128405_(TOTAL, this.total);
        nbt.m_128405_(LEFT, this.left);
        return nbt;
    }

    public static MobRise read(CompoundTag nbt) {
        return new MobRise(
            nbt.m_128459_(FROM),
            nbt.m_128459_(TO),
            Math.max(1, nbt.m_128451_(TOTAL)),
            nbt.m_128451_(LEFT)
        );
    }
}
