package selnenor.vault.client.render.drip;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A flame that periodically climbs along a blade and bursts at its tip.
 *
 * <p>Runs recur once per period, each starting at a slightly wobbled time.
 */
@OnlyIn(Dist.CLIENT)
record DripFlame(float strength, int periodMs, int climbMs, float trail, float tipFlecks, float sparks) {

    /** Where along a weapon the flame starts climbing. */
    static final float WEAPON_START_ALONG = 0.3f;

    static final float ARMOUR_START_ALONG = 0.0f;

    static final float TIP_SIZE = 0.22f;

    static final float CORE = 0.05f;

    static final float CORE_WHITE = 0.6f;

    static final float TRAIL_WHITE_SHARE = 0.25f;

    static final float FLICKER = 0.08f;

    /** Flicker steps per second. */
    static final float FLICKER_STEPS_PER_SECOND = 20.0f;

    /** Brightness of the flame tip. */
    static final float TIP_BRIGHT = 0.8f;

    /**
     * Lifetime of a tip fleck in milliseconds.
     */
    static final float TIP_FLECK_LIFE_MS = 160.0f;

    static final float TIP_FLECK_WHITE = 0.6f;

    /** Outline scale during a burst. */
    static final float OUTLINE_FLASH = 1.5f;

    static final float SPARK_SPEED = 0.05f;

    static final int SPARK_LIFE_TICKS = 14;

    static final int MAX_SPARKS_PER_FLAME = 40;

    /**
     * Where a flame stands at one moment: its head along the blade, the burst strength,
     * its boost, when the run started and whether the burst has begun.
     */
    record Moment(float head, float burst, float boost, long startedAt, boolean burstStarted) {}

    private static final int WOBBLE_MS = 500;

    /** Exponent of the climb: the head starts slowly and speeds up. */
    private static final float EASE = 1.4f;

    private static final int BURST_MS = 500;
    private static final float BURST_RISE_SHARE = 0.12f;

    /** Boost of a run set off by a spark rather than by the schedule. */
    private static final float SPARK_BOOST = 1.6f;

    /**
     * Lower bounds for the period and the climb time.
     */
    private static final int SHORTEST_PERIOD_MS = 1500;
    private static final int SHORTEST_CLIMB_MS = 80;

    /**
     * Scales of the hash inputs that wobble each run's start.
     */
    private static final float WOBBLE_CYCLE_SCALE = 12.9898f;
    private static final float WOBBLE_PHASE_SCALE = 78.233f;

    static DripFlame of(float strength, float periodMs, float climbMs, float trail, float tipFlecks, float sparks) {
        // A periodMs of 900.4 becomes 1500, and sparks above 40 are cut to 40.
        return new DripFlame(strength, Math.max(SHORTEST_PERIOD_MS, Math.round(periodMs)), Math.max(SHORTEST_CLIMB_MS, Math.round(climbMs)), trail, tipFlecks, Math.min((float) MAX_SPARKS_PER_FLAME, sparks));
    }

    /**
     * The flame at {@code now}, from its schedule or from a spark, whichever run started
     * later; null when neither is running.
     *
     * @param sparkedAt when the flame was last set off by a spark
     */
    @Nullable
    Moment momentAt(long now, float phaseOffset, long sparkedAt, float startAlong) {
        long shifted = now + Math.round(phaseOffset * periodMs);
        // floorDiv keeps the cycle right when the shifted time is negative.
        long cycle = Math.floorDiv(shifted, periodMs);
        long scheduledStart = scheduledStartOf(cycle, phaseOffset);
        // Before this cycle's wobbled start, the previous cycle's run may still be going.
        if (shifted < scheduledStart) {
            scheduledStart = scheduledStartOf(cycle - 1, phaseOffset);
        }

        long sinceScheduled = shifted - scheduledStart;
        long sinceSpark = now - sparkedAt;
        long duration = durationMs(startAlong);
        boolean scheduledRuns = sinceScheduled >= 0L && sinceScheduled <= duration;
        boolean sparkRuns = sinceSpark >= 0L && sinceSpark <= duration;
        // A spark run wins when no scheduled run is going, or when it started no earlier than the
        // scheduled one.
        if (sparkRuns && (!scheduledRuns || sinceSpark <= sinceScheduled)) {
            return moment(sinceSpark, startAlong, SPARK_BOOST, sparkedAt);
        }
        return scheduledRuns
                ? moment(sinceScheduled, startAlong, 1.0f, scheduledStart - Math.round(phaseOffset * periodMs))
                : null;
    }

    private long scheduledStartOf(long cycle, float phaseOffset) {
        return cycle * periodMs
                + Math.round(DripGlowRenderer.hash(cycle * WOBBLE_CYCLE_SCALE + phaseOffset * WOBBLE_PHASE_SCALE) * WOBBLE_MS);
    }

    private Moment moment(long since, float startAlong, float boost, long startedAt) {
        // Halfway through the climb, the head has covered 0.5^1.4, about 0.38, of the way from
        // startAlong. Past climbMs it keeps going beyond 1.
        float head = startAlong + (float) Math.pow((double) since / climbMs, EASE) * (1.0f - startAlong);
        float burst = DripSurges.riseThenFall((float) (since - climbMs) / BURST_MS, BURST_RISE_SHARE);
        return new Moment(head, burst, boost, startedAt, since >= climbMs);
    }

    /** How long a run lasts: until its trail has climbed clear of the blade, and at least through the burst. */
    private long durationMs(float startAlong) {
        float clearAlong = 1.05f + trail + 0.08f;
        // With trail 0.2 and startAlong 0.3, clearAlong is 1.33 and the ratio is 1.03 / 0.7, about
        // 1.47. Raised to 1 / 1.4 that is about 1.32, so a 1000 ms climb lasts 1318 ms, raised to
        // the 1500 ms floor of climb plus burst.
        double climbShare = Math.pow(Math.max(1.0, (clearAlong - startAlong) / (1.0 - startAlong)), 1.0 / EASE);
        return Math.max(Math.round(climbMs * climbShare), climbMs + BURST_MS);
    }
}
