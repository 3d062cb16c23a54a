package selnenor.vault.entity.boss.rune;

import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.entity.boss.fight.BossAttackParams;
import selnenor.vault.entity.boss.floor.FloorShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pure math of the Rune Boss's fury scaling.
 *
 * <p>Each scaled knob interpolates from its {@code *At3} value (at {@value #MIN_FURY} fury) to its
 * {@code *AtFull} value (at the full-fight fury), logarithmically: big jumps early, small ones late.
 * When the attack's dodge rule holds knobs back and the scaled attack would not be dodgeable - the
 * distance to the nearest safe spot, walked at the rule's pace plus its reaction time, exceeds the
 * telegraph's available time - the yielding knobs are pulled back toward their {@code At3} values
 * until the checks fit.
 */
public final class RuneFuryScaling {

    private RuneFuryScaling() {}

    /** The fury the first fight step is calibrated at - fury below this changes nothing. */
    public static final double MIN_FURY = 3.0;

    /**
     * Matches the 0.3 body offsets. The diagonals use 0.21, about 0.3/√2, so every edge sample
     * lies on one circle.
     */
    private static final double PLAYER_HALF_WIDTH = 0.3;
    // Sample points across the player's body footprint: centre, edges and diagonals
    private static final double[][] BODY_OFFSETS = {{0.0, 0.0}, {0.3, 0.0}, {-0.3, 0.0}, {0.0, 0.3}, {0.0,
        -0.3}, {0.21, 0.21}, {-0.21, 0.21}, {0.21,
            -0.21}, {-0.21,
                -0.21}};
    private static final int SEARCH_ANGLES = 64;
    private static final double SEARCH_STEP = 0.05;
    private static final double SEARCH_MAX_BLOCKS = 40.0;
    // Bisection steps when yielding knobs back
    private static final int YIELD_ITERATIONS = 14;
    // A needed time equal to the available time still fits - don't refuse on rounding error
    private static final double FIT_EPSILON = 1e-9;
    private static final double MIN_ANIMATION_SPEED = 0.25;
    private static final double MAX_ANIMATION_SPEED = 3.0;

    /** The fight's progression share: 0 at the first step, 1 at the full fight. */
    public static double share(double fury, double lastFury) {
        if (fury <= MIN_FURY) {
            return 0.0;
        }
        // Keeps the denominator log(last / 3) above zero. For example, a lastFury of 3 becomes 4.
        var last = Math.max(lastFury, MIN_FURY + 1.0);
        // Example: fury 6 with lastFury 12 gives log 2 / log 4 = 0.5. Fury beyond lastFury clamps
        // to 1.
        return Math.max(0.0, Math.min(1.0, Math.log(fury / MIN_FURY) / Math.log(last / MIN_FURY)));
    }

    /** The number of steps reached: 1, plus one for each threshold the fury is at or above. */
    public static int stepsReached(double fury, double... furies) {
        // The first step counts without a threshold. Thresholds need no order, and a duplicated
        // threshold counts twice.
        int reached = 1;
        for (var step : furies) {
            if (fury >= step) {
                reached++;
            }
        }
        return reached;
    }

    /** The multiplier stretching a {@code frames}-long animation into {@code ticks} state ticks, clamped. */
    public static double animationSpeed(double frames, int ticks) {
        // Zero or negative ticks count as 1. Example: 60 frames in 40 ticks gives 1.5, and 10
        // frames in 100 ticks gives 0.1, raised to 0.25.
        var speed = frames / Math.max(1, ticks);
        return Math.max(MIN_ANIMATION_SPEED, Math.min(MAX_ANIMATION_SPEED, speed));
    }

    /**
     * Scales the knobs at the fury and, if the rule holds knobs back and the attack's checks refuse it,
     * pulls the yielding knobs back toward their {@code At3} values by the largest share that still fits,
     * or fully to {@code At3} if even that does not fit.
     */
    public static <V> V scale(BossAttackParams params, double fury, double lastFury, VaultRuneBossConfig.DodgeRule rule,
        double arenaRadius, List<String> knobs, List<String> yieldFirst, Model<V> model) {
        var share = share(fury, lastFury);
        var values = new HashMap<String, Double>();

        for (var knob : knobs) {
            // params must hold both knob + "At3" and knob + "AtFull" for every knob.
            var from = params.get(knob + "At3");
            values.put(knob, from + (params.get(knob + "AtFull") - from) * share);
        }

        var out = model.compute(values);
        if (!rule.holdsKnobsBack() || yieldFirst.isEmpty() || allFit(model.checks(out), rule, arenaRadius)) {
            return out;
        }

        // Bisect for the largest share of the yielding knobs' scaling that still fits
        if (!allFit(model.checks(model.compute(withYielded(params, values, yieldFirst, 0.0))), rule, arenaRadius)) {
            return model.compute(withYielded(params, values, yieldFirst, 0.0));
        }
        var lo = 0.0;
        var hi = 1.0;

        // lo always holds a share known to fit, since 0 fits by the check above. Fourteen halvings
        // narrow the gap to 1/16384.
        for (int i = 0; i < YIELD_ITERATIONS; i++) {
            var mid = (lo + hi) / 2.0;
            if (allFit(model.checks(model.compute(withYielded(params, values, yieldFirst, mid))), rule, arenaRadius)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }

        return model.compute(withYielded(params, values, yieldFirst, lo));
    }

    private static Map<String, Double> withYielded(BossAttackParams params, Map<String, Double> values,
        List<String> yieldFirst, double yieldShare) {
        // This copy leaves the caller's map unchanged.
        var out = new HashMap<>(values);

        for (var knob : yieldFirst) {
            var from = params.get(knob + "At3");
            // A yieldShare of 0 gives the At3 value, and 1 gives the fury-scaled value.
            out.put(knob, from + (values.get(knob) - from) * yieldShare);
        }

        return out;
    }

    private static boolean allFit(List<DodgeCheck> checks, VaultRuneBossConfig.DodgeRule rule, double arenaRadius) {
        for (var check : checks) {
            var distance = nearestSafeDistance(check.shapes, check.spotX, check.spotZ, arenaRadius);
            // A standing-safe player (distance 0) only needs the reaction time
            var needed = distance / rule.getWalkBlocksPerSecond() + rule.getReactionSeconds();

            // 20 ticks per second, so 30 ticks gives 1.5 s. An infinite distance never fits.
            if (needed > check.availableTicks / 20.0 + FIT_EPSILON) {
                return false;
            }
        }

        return true;
    }

    /**
     * How far a player at the spot must move to stand safe: 0 if it already stands safe, infinity if no
     * safe point lies within the search range.
     */
    public static double nearestSafeDistance(List<FloorShape> shapes, double spotX, double spotZ, double arenaRadius) {
        // The centre must stay a half-width inside the arena so the whole body stays inside.
        var reach = arenaRadius - PLAYER_HALF_WIDTH;
        if (isSafePoint(shapes, spotX, spotZ, reach)) {
            return 0.0;
        }

        // Rings are 0.05 apart, out to 40 blocks, with 64 directions each. The first ring holding
        // a safe point gives the distance, so the result is rounded up to the ring step.
        for (var d = SEARCH_STEP; d <= SEARCH_MAX_BLOCKS; d += SEARCH_STEP) {
            for (int i = 0; i < SEARCH_ANGLES; i++) {
                var angle = Math.PI * 2.0 * i / SEARCH_ANGLES;
                if (isSafePoint(shapes, spotX + Math.cos(angle) * d, spotZ + Math.sin(angle) * d, reach)) {
                    return d;
                }
            }
        }

        return Double.POSITIVE_INFINITY;
    }

    private static boolean isSafePoint(List<FloorShape> shapes, double x, double z, double reach) {
        if (Math.sqrt(x * x + z * z) > reach) {
            return false;
        }

        // Every body sample must lie outside every shape. With an empty shape list, any point
        // within reach counts as safe.
        for (var offset : BODY_OFFSETS) {
            for (var shape : shapes) {
                if (shape.contains(x + offset[0], z + offset[1])) {
                    return false;
                }
            }
        }

        return true;
    }

    /** One telegraphed attack's dodge situation: its danger shapes, the spot to clear, the ticks left to do it. */
    public record DodgeCheck(List<FloorShape> shapes, double spotX, double spotZ, int availableTicks) {}

    /** The model behind a scaled attack: the computed values and the dodge checks they cause. */
    public interface Model<V> {

        V compute(Map<String, Double> values);

        List<DodgeCheck> checks(V values);

    }

    /** Starts a mutable check list for the model's {@code checks} method. */
    public static List<DodgeCheck> checks(DodgeCheck... checks) {
        // Mutable so a model can add checks. List.of rejects null elements.
        return new ArrayList<>(List.of(checks));
    }
}
