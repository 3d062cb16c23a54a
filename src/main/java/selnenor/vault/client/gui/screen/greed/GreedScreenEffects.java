/*
 * Plays the greed screen's short-lived visual effects. Callers register an effect with the current
 * millisecond, and each frame `draw` paints whatever is still live. Expired sweeps, rings and pops
 * are dropped inside their draw methods, so registration alone never removes anything. Particle
 * effects are handed to one shared ScreenParticle kernel, which advances only through `tick` and
 * paints through `drawPixels`. `runTimers` is driven separately and fires follow-ups once their
 * scaled delay has passed.
 */
package selnenor.vault.client.gui.screen.greed;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.util.ScreenParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Transient effects for the greed screen: item flights, shakes, flashes, rings, light
 * sweeps, text pops, particle bursts and timed follow-ups. Every timed effect is stamped
 * with a start millisecond and its durations are scaled through {@link GuiMotion}. When
 * {@link GuiMotion} is off, shakes, flashes, rings, sweeps and particles are dropped and a
 * flight runs its landing callback at once.
 */
public final class GreedScreenEffects {
    /** Speed of crumbling debris, in px per second. */
    private static final float CRUMBLE_SPEED = 30f;

    /** Cone the crumbling debris scatters into, in degrees. */
    private static final int CRUMBLE_ANGLE_FROM = 20;
    /**
     * Angles follow the kernel's convention: `burst` treats -180..0 as upward, so 20..160 points
     * downward.
     */
    private static final int CRUMBLE_ANGLE_TO = 160;

    /** Points on a ring's outline. */
    private static final int RING_POINTS = 48;

    /** Ring radius when it starts and how much it grows by the end, in px. */
    private static final float RING_START_RADIUS = 6f;
    /**
     * With the easing at its end, the ring reaches RING_START_RADIUS plus this growth, 40 px in
     * total.
     */
    private static final float RING_GROWTH = 34f;

    /** Default text-pop scale once it has settled. */
    private static final float POP_SETTLED_SCALE = 1.6f;

    /** Text-pop fraction of its life spent at full opacity before fading out. */
    private static final float POP_FADE_FROM = 0.7f;

    /** The particle kernel's tick rate at normal motion speed. */
    private static final float TICKS_PER_SECOND = 20f;

    /** Chance per drawn frame that a flying item drops a trail particle. */
    private static final float TRAIL_CHANCE = 0.8f;

    /** How far, in px, the sweep band starts before and ends past the region. */
    private static final float SWEEP_BAND_LEAD = 30f;

    /** Horizontal shift of the sweep band per row, in px. */
    private static final float SWEEP_SLANT = 0.45f;

    /** Per-axis distance within which a new still pop replaces an existing still pop. */
    private static final float STILL_POP_REPLACE_DISTANCE = 10f;

    /**
     * Start millisecond per element id. A repeated `shake` or `flash` for the same id overwrites
     * the start and restarts the effect.
     */
    private final Map<String, Long> shakes = new HashMap<>();
    private final Map<String, Long> flashes = new HashMap<>();
    /**
     * Each list holds the live instances of one effect kind. Several can run at once, unlike
     * shakes and flashes, which are keyed per id.
     */
    private final List<Flyer> flyers = new ArrayList<>();
    private final List<TextPop> pops = new ArrayList<>();
    private final List<Ring> rings = new ArrayList<>();
    private final List<Timer> timers = new ArrayList<>();
    private final List<Sweep> sweeps = new ArrayList<>();

    /** The particle kernel used for bursts, crumbles and single pixels. */
    private final ScreenParticle pixels = new ScreenParticle().sizeRange(1, 3);
    /**
     * Only used to decide, per frame, whether a flying item drops a trail spark.
     */
    private final Random random = new Random();

    // region registration

    /** Starts a horizontal shake of {@code id}'s element. */
    public void shake(String id, long now) {
        if (GuiMotion.isOff()) return;
        shakes.put(id, now);
    }

    /** The current horizontal nudge for {@code id}'s shake, px. */
    public int shakeOffset(String id, long now) {
        // An id that was never shaken, or was skipped because motion was off, has no entry and
        // gets no offset.
        Long start = shakes.get(id);
        if (start == null) return 0;
        return GuiMotion.shakeOffset(now - start, 260, 3);
    }

    /** Starts a white flash on {@code id}'s rect. */
    public void flash(String id, long now) {
        if (GuiMotion.isOff()) return;
        flashes.put(id, now);
    }

    /** The flash white-overlay strength for {@code id}, 0..1, over {@code durationMs}. */
    public float flashAmount(String id, long now, long durationMs) {
        Long start = flashes.get(id);
        // A missing start is mapped to -1 so that it falls into the same "no flash" branch as a
        // negative progress.
        float progress = start == null ? -1f : GuiMotion.playingProgress(now - start, durationMs);
        return progress < 0 ? 0f : 1f - progress;
    }

    /**
     * Flies {@code icon} from a point to a point, running {@link Flight#onLand} when it
     * lands. When GuiMotion is off the callback runs immediately.
     */
    public void fly(ItemStack icon, float fromX, float fromY, float toX, float toY, long now, Flight flight) {
        // With motion off, the landing callback still runs at once, so game state tied to the
        // landing is never lost.
        if (GuiMotion.isOff()) {
            if (flight.onLand != null) flight.onLand.run();
            return;
        }
        // Delay and duration are both scaled through GuiMotion. A negative endSize is resolved
        // here, so drawing never has to check for it.
        flyers.add(new Flyer(icon, fromX, fromY, toX, toY, now + GuiMotion.scaledMs(flight.delayMs),
                atLeastOneMs(GuiMotion.scaledMs(flight.durationMs)), flight.arc, flight.size,
                flight.endSize < 0f ? flight.size : flight.endSize, flight.easing, flight.trailRgb, flight.onLand));
    }

    /** A text pop with the default settled scale, lasting one second. */
    public void pop(String text, float x, float y, int rgb, float scaleFrom, float rise, long now) {
        pop(text, x, y, rgb, scaleFrom, POP_SETTLED_SCALE, rise, 1000, now);
    }

    /**
     * A text pop: rises {@code rise} px centred on ({@code x}, {@code y}), easing in from
     * {@code scaleFrom} to {@code settledScale} (ease-out-back, so it overshoots) and fading
     * out over the final share of its life.
     *
     * <p>A pop whose scaled rise duration is 0 is "still": it hovers in place until
     * {@code durationMs} elapses, and a new still pop within {@link #STILL_POP_REPLACE_DISTANCE}
     * of an existing still pop replaces it.
     */
    public void pop(String text, float x, float y, int rgb, float scaleFrom, float settledScale, float rise, long durationMs,
                    long now) {
        // Life (lifeMs) is clamped but not scaled, while the rise (riseMs) and scale-in times are
        // scaled. A pop is "still" when scaling turns its rise time into 0, and it then hovers for
        // the full life.
        TextPop created = new TextPop(text, x, y, rgb, now, atLeastOneMs(durationMs), GuiMotion.scaledMs(durationMs),
                GuiMotion.scaledMs(320), scaleFrom, settledScale, rise);
        if (created.isStill()) {
            // Example: an existing still pop at (100, 50) is replaced by a new one at (108, 45),
            // but one at (111, 50) is kept, because both axes must be within 10 px. Moving pops
            // are never replaced.
            pops.removeIf(existing -> existing.isStill() && existing.isNear(created));
        }
        pops.add(created);
    }

    /** A hollow ring that expands out around the point. */
    public void ring(float x, float y, int rgb, long now) {
        if (GuiMotion.isOff()) return;
        rings.add(new Ring(x, y, rgb, now, atLeastOneMs(GuiMotion.scaledMs(560))));
    }

    /**
     * A light sweep across a region: a slanted band panning once from left to right,
     * clipped to the region.
     */
    public void sweep(float x, float y, float width, float height, long now) {
        if (GuiMotion.isOff()) return;
        sweeps.add(new Sweep(x, y, width, height, now, atLeastOneMs(GuiMotion.scaledMs(480))));
    }

    /** Runs {@code run} once {@code delayMs} of motion has passed. */
    public void after(long delayMs, Runnable run, long now) {
        // Unlike the visual effects, timers are queued even when motion is off, so a follow-up
        // always runs once its scaled delay is due.
        timers.add(new Timer(now + GuiMotion.scaledMs(delayMs), run));
    }

    /**
     * A radial burst of particle pixels. When {@code upward} they scatter between -180 and
     * 0 degrees, otherwise in a full circle. Dropped when motion is off.
     */
    public void burst(float x, float y, int count, int[] colors, float speed, long lifeMs, float gravity, boolean upward) {
        if (GuiMotion.isOff()) return;
        // Lifetime is converted via scaledMs, while speed and gravity are divided by the
        // time-factored clock, so both stay in step with the motion setting.
        int lifespan = lifeTicks(lifeMs);
        float speedPerTick = speedPerTick(speed);
        // The kernel is a shared builder. Every setting is re-applied on each call so that nothing
        // leaks from the previous burst, crumble or pixel.
        pixels
                .angleRange(upward ? -180f : 0f, upward ? 0f : 360f)
                .speedRange(speedPerTick * 0.45f, speedPerTick * 1.2f)
                // Live between 60% and 120% of the requested life.
                .lifespanRange(Math.max(1, lifespan * 6 / 10), lifespan * 12 / 10)
                .quantityRange(count, count + 1)
                .gravity(gravityPerTick(gravity))
                .colors(opaqueColors(colors))
                .spawnedPosition(Math.round(x), Math.round(y)).spawnedWidthHeight(1, 1)
                .pop();
    }

    /**
     * Crumbles a rect into particle pixels that scatter over a downward cone and fall.
     */
    public void crumble(float centreX, float centreY, float width, float height, int count, int[] colors, long lifeMs,
                        float gravity) {
        if (GuiMotion.isOff()) return;
        int lifespan = lifeTicks(lifeMs);
        float speedPerTick = speedPerTick(CRUMBLE_SPEED);
        // The spawn area is the whole rect (top-left from the centre minus half the size, at least
        // 1 px per side), so debris comes from across the rect rather than from one point.
        pixels.angleRange(CRUMBLE_ANGLE_FROM, CRUMBLE_ANGLE_TO)
                .speedRange(speedPerTick * 0.2f, speedPerTick)
                .lifespanRange(Math.max(1, lifespan * 6 / 10), lifespan)
                .quantityRange(count, count + 1)
                .gravity(gravityPerTick(gravity))
                .colors(opaqueColors(colors))
                .spawnedPosition(Math.round(centreX - width / 2f), Math.round(centreY - height / 2f))
                .spawnedWidthHeight(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)))
                .pop();
    }

    /**
     * Spawns one particle pixel in {@code rgb} moving along {@code directionDegrees} at
     * per-second {@code speed}, kept alive for {@code lifeMs} under per-second
     * {@code gravity}. Dropped when motion is off.
     */
    public void pixel(float x, float y, float directionDegrees, float speed, long lifeMs, float gravity, int rgb) {
        if (GuiMotion.isOff()) return;
        int lifespan = lifeTicks(lifeMs);
        float speedPerTick = speedPerTick(speed);
        // The one-tick lifespan range and `quantityRange(1, 1)` pin this spawn to exactly one
        // particle.
        pixels.angleRange(directionDegrees, directionDegrees).speedRange(speedPerTick, speedPerTick)
                .lifespanRange(lifespan, lifespan + 1).quantityRange(1, 1).gravity(gravityPerTick(gravity))
                .colors(0xFF000000 | rgb).spawnedPosition(Math.round(x), Math.round(y)).spawnedWidthHeight(1, 1)
                .pop();
    }

    /** Clamps a duration to at least one millisecond. */
    private static long atLeastOneMs(long durationMs) {
        // Keeps the divisions by `durationMs` in the draw methods from dividing by zero when
        // scaling yields 0.
        return Math.max(1L, durationMs);
    }

    // endregion

    // region accessors

    /** The kernel's playing-time clock: 20 ticks per second scaled by {@link GuiMotion}. */
    private static float motionTicksPerSecond() {
        // Example: a time factor of 1 gives 20 ticks per second, and a factor of 0.5 gives 10.
        return TICKS_PER_SECOND * GuiMotion.current().getTimeFactor();
    }

    /**
     * A millisecond playing duration, scaled through {@link GuiMotion}, as a whole-tick
     * lifespan of at least two ticks.
     */
    private static int lifeTicks(long lifeMs) {
        // Example: if scaledMs leaves 500 ms unchanged, 500 / 1000 * 20 = 10 ticks. A 20 ms life
        // rounds to 0 and is raised to 2.
        return Math.max(2, Math.round(GuiMotion.scaledMs(lifeMs) / 1000f * TICKS_PER_SECOND));
    }

    /** A speed in px per second as px per kernel tick. */
    private static float speedPerTick(float perSecond) {
        // Example: 10 px/s at 20 ticks per second is 0.5 px per tick.
        return perSecond / motionTicksPerSecond();
    }

    /** A gravity in px per second squared as px per kernel tick squared. */
    private static float gravityPerTick(float perSecondSquared) {
        float clock = motionTicksPerSecond();
        // Divides by the clock squared. Example: 200 px/s² at 20 ticks per second is 200 / 400 =
        // 0.5 px per tick².
        return perSecondSquared / (clock * clock);
    }

    /** Turns RGB palette entries into fully-opaque ARGB colours. */
    private static int[] opaqueColors(int[] rgb) {
        int[] argb = new int[rgb.length];
        // Example: 0x336699 becomes 0xFF336699. Any bits already in the top byte are overwritten
        // with 0xFF by the OR.
        for (int index = 0; index < rgb.length; index++) argb[index] = 0xFF000000 | rgb[index];
        return argb;
    }

    /** Whether any item is still flying. */
    public boolean isFlying() {
        return !flyers.isEmpty();
    }

    // endregion

    // region driving

    /** Advances the particle kernel by one tick. */
    public void tick() {
        pixels.tick();
    }

    /** Runs any timed follow-ups that are now due. */
    public void runTimers(long now) {
        // Due timers are collected and removed before any are run, so a callback that calls
        // `after` adds to `timers` without a ConcurrentModificationException. A timer added this
        // way waits for the next call.
        List<Timer> due = new ArrayList<>();
        Iterator<Timer> iterator = timers.iterator();
        while (iterator.hasNext()) {
            Timer timer = iterator.next();
            if (now >= timer.atMs) {
                due.add(timer);
                iterator.remove();
            }
        }
        due.forEach(timer -> timer.run.run());
    }

    // endregion

    // region rendering

    /** Paints the particle pixels with the given pose. */
    public void drawPixels(PoseStack poseStack, float quizzicalPartialTick) {
        // Advancing the particles is left to `tick`; this only paints them, interpolated by the
        // partial tick.
        pixels.render(poseStack, quizzicalPartialTick);
    }

    /**
     * Paints sweeps, flying items, rings, particle pixels and text pops. A flying item runs
     * its {@link Flight#onLand} callback on the frame it finishes.
     */
    public void draw(OptionsCanvas canvas, long now, float partialTick) {
        // Sweeps are painted first and pops last, so labels sit above items, rings and particles.
        drawSweeps(canvas, now);
        drawFlyers(canvas, now);
        drawRings(canvas, now);
        drawPixels(canvas.pose(), partialTick);
        drawPops(canvas, now);
    }

    /**
     * Moves each live flying item along its eased path, drops optional trail sparks and paints it.
     * Items that reach the end are removed, and only then are their landing callbacks run.
     */
    private void drawFlyers(OptionsCanvas canvas, long now) {
        List<Flyer> landed = new ArrayList<>();
        for (Flyer flyer : flyers) {
            // A delayed flight stays in the list but is not drawn until its start time.
            if (now < flyer.startMs) continue;
            float progress = Mth.m_14036_((now - flyer.startMs) / (float) flyer.durationMs, 0f, 1f);
            float eased = flyer.easing.calc(progress);
            float size = Mth.m_14179_(eased, flyer.size, flyer.endSize);
            // Half the size change is added on both axes, so a shrinking icon stays centred on the
            // full-size box. Example: 16 px shrinking to 8 px shifts it by 4 px.
            float x = Mth.m_14179_(eased, flyer.fromX, flyer.toX) + (flyer.size - size) / 2f;
            float y = Mth.m_14179_(eased, flyer.fromY, flyer.toY) + (flyer.size - size) / 2f
                    + Mth.m_14031_((float) Math.PI * progress) * flyer.arc;
            // Trail spark behind the item, sampled each drawn frame.
            if (flyer.trailRgb >= 0 && random.nextFloat() < TRAIL_CHANCE) {
                // The chance is taken per drawn frame, so higher frame rates leave denser trails.
                // Each spark is one tiny full-circle burst.
                burst(x + size / 2f, y + size / 2f, 1, new int[]{flyer.trailRgb}, 10f, 260, 0f, false);
            }
            canvas.item(flyer.icon, x, y, size);
            // A flyer is counted as landed only on a frame where progress has reached 1, so it is
            // always painted once at its destination.
            if (progress >= 1f) landed.add(flyer);
        }
        // Removing before running the callbacks lets `onLand` call `fly` again without changing
        // the list being iterated, and means `isFlying` no longer counts the landed item.
        flyers.removeAll(landed);
        landed.forEach(flyer -> {
            if (flyer.onLand != null) flyer.onLand.run();
        });
    }

    /**
     * Paints the light sweeps: a slanted band of two translucent fills per row, clipped
     * just inside the swept region.
     */
    private void drawSweeps(OptionsCanvas canvas, long now) {
        // Expired sweeps are removed first, so the progress fed to the easing below stays under 1.
        sweeps.removeIf(sweep -> now - sweep.startMs >= sweep.durationMs);
        for (Sweep sweep : sweeps) {
            float eased = Easing.EASE_IN_OUT_CUBIC.calc((now - sweep.startMs) / (float) sweep.durationMs);
            // The band starts before the region's left edge and ends past its right edge.
            float bandLeft = sweep.x - SWEEP_BAND_LEAD + eased * (sweep.width + SWEEP_BAND_LEAD * 2f);
            // The clip is inset by 1 px on each side, so the band never paints over the region's
            // border row or column.
            canvas.pushClip(sweep.x + 1f, sweep.y + 1f, sweep.width - 2f, sweep.height - 2f);
            for (int row = 0; row < sweep.height; row++) {
                // Lower rows are shifted further left. Example: row 20 is shifted 9 px, giving the
                // band its slant.
                float slant = row * SWEEP_SLANT;
                // A faint wide band with a brighter narrow core inside it.
                canvas.fill(Math.round(bandLeft - slant), sweep.y + row, SWEEP_BAND_LEAD / 3f, 1f,
                        0xFFE58A, 0.35f);
                // The 3 px core starts 3 px inside the 10 px wide band, which is a third of
                // SWEEP_BAND_LEAD.
                canvas.fill(Math.round(bandLeft - slant + 3f), sweep.y + row, 3f, 1f, 0xFFF8E0, 0.6f);
            }
            canvas.popClip();
        }
    }

    /** Paints the live rings as expanding dotted outlines that fade over their life. */
    private void drawRings(OptionsCanvas canvas, long now) {
        // Expired rings go first, so alpha below stays positive.
        rings.removeIf(ring -> now - ring.startMs >= ring.durationMs);
        for (Ring ring : rings) {
            float progress = (now - ring.startMs) / (float) ring.durationMs;
            float radius = RING_START_RADIUS + Easing.EASE_OUT_CUBIC.calc(progress) * RING_GROWTH;
            // Opacity falls off linearly with time, while the radius follows the eased curve, so
            // the ring slows as it widens but fades evenly.
            float alpha = 1f - progress;
            for (int point = 0; point < RING_POINTS; point++) {
                // 48 points spread evenly, 7.5 degrees apart, drawn as single pixels.
                double angle = (point / (double) RING_POINTS) * Math.PI * 2D;
                canvas.fill(Math.round(ring.x + Math.cos(angle) * radius),
                        Math.round(ring.y + Math.sin(angle) * radius), 1f, 1f, ring.rgb, alpha);
            }
        }
    }

    /**
     * Paints each live pop at its risen position and current scale and opacity, after dropping the
     * ones whose life has ended.
     */
    private void drawPops(OptionsCanvas canvas, long now) {
        // `lifeMs` is at least 1 from registration, so `lifeProgress` below never divides by zero.
        pops.removeIf(pop -> now - pop.startMs >= pop.lifeMs);
        PoseStack pose = canvas.pose();
        for (TextPop pop : pops) {
            long elapsed = now - pop.startMs;
            float lifeProgress = elapsed / (float) pop.lifeMs;
            // Eases in with an overshoot over scaleInMs, holds, then fades.
            float scale = Mth.m_14179_(Easing.EASE_OUT_BACK.calc(settledShare(elapsed, pop.scaleInMs)),
                    pop.scaleFrom, pop.settledScale);
            // Example: at 85% of its life the pop is at 1 - 0.15 / 0.3 = 0.5 opacity. Below 70% it
            // is fully opaque.
            float opacity = lifeProgress < POP_FADE_FROM ? 1f : 1f - (lifeProgress - POP_FADE_FROM) / (1f - POP_FADE_FROM);
            // Positive rise moves the label upward.
            float riseY = pop.y - pop.rise * Easing.EASE_OUT_CUBIC.calc(settledShare(elapsed, pop.riseMs));
            // Opacity and pose changes are pushed and popped around each label, so one pop's fade,
            // position and scale never carry into the next.
            canvas.pushOpacity(opacity);
            pose.m_85836_();
            pose.m_85837_(pop.x, riseY, 0);
            pose.m_85841_(scale, scale, 1);
            // Centre the label horizontally on its point.
            canvas.text(pop.text, -canvas.textWidth(pop.text) / 2f, -4, pop.rgb, true);
            pose.m_85849_();
            canvas.popOpacity();
        }
    }

    /** Progress through a settling window, as a clamped 0..1 share (1 once {@code maxMs}
     * passed; a non-positive window is settled from the start). */
    private static float settledShare(long elapsedMs, long maxMs) {
        // `maxMs` <= 0 is the still-pop case, where riseMs is 0. It returns 1 at once rather than
        // dividing by zero.
        return maxMs <= 0 ? 1f : Mth.m_14036_(elapsedMs / (float) maxMs, 0f, 1f);
    }

    // endregion

    /** A follow-up to run once its time is due. */
    private record Timer(long atMs, Runnable run) {
    }

    /**
     * A flight frozen at registration: start time already includes the scaled delay, duration is
     * scaled and at least 1 ms, and endSize is already resolved.
     */
    private record Flyer(ItemStack icon, float fromX, float fromY, float toX, float toY, long startMs, long durationMs,
                         float arc, float size, float endSize, Easing easing, int trailRgb, Runnable onLand) {
    }

    private record TextPop(String text, float x, float y, int rgb, long startMs, long lifeMs, long riseMs,
                           long scaleInMs, float scaleFrom, float settledScale, float rise) {

        /** A "still" pop has no rise time, so it hovers in place. */
        private boolean isStill() {
            // Only `pop` sets riseMs, from the scaled duration, so a pop is still exactly when
            // that scaling yields 0 or less.
            return riseMs <= 0;
        }

        /** Whether another pop lies within {@link #STILL_POP_REPLACE_DISTANCE} of this one on both axes. */
        private boolean isNear(TextPop other) {
            return Math.abs(x - other.x) <= STILL_POP_REPLACE_DISTANCE && Math.abs(y - other.y) <= STILL_POP_REPLACE_DISTANCE;
        }
    }

    /**
     * A registered expanding ring: centre, colour, start time and scaled duration of at least 1
     * ms.
     */
    private record Ring(float x, float y, int rgb, long startMs, long durationMs) {
    }

    /** A live light sweep: a slanted band once across a target region. */
    private record Sweep(float x, float y, float width, float height, long startMs, long durationMs) {
    }

    /**
     * One flight's shape. Delay and duration are in milliseconds and are scaled through
     * {@link GuiMotion}; arc and sizes are in px.
     */
    public static final class Flight {
        /**
         * Fixed at creation through `lasting`; every other setting has a default and is optional.
         */
        private final long durationMs;
        /**
         * Defaults to 0, so the flight starts moving on registration.
         */
        private long delayMs;
        private float arc = -18f;
        private float size = 16f;
        /**
         * -1 is the "same as size" marker that `fly` resolves.
         */
        private float endSize = -1f;
        private Easing easing = Easing.EASE_IN_OUT_CUBIC;
        /**
         * -1 means no trail; `drawFlyers` only drops sparks for non-negative values.
         */
        private int trailRgb = -1;
        /**
         * May stay null, and both landing paths check for that.
         */
        private Runnable onLand;

        private Flight(long durationMs) {
            this.durationMs = durationMs;
        }

        /** A flight lasting {@code durationMs} milliseconds. */
        public static Flight lasting(long durationMs) {
            return new Flight(durationMs);
        }

        /** Milliseconds of waiting before the flight starts moving. */
        public Flight delay(long delayMs) {
            this.delayMs = delayMs;
            return this;
        }

        /** The peak of the arc, in px; negative bends it upward. */
        public Flight arc(float arc) {
            this.arc = arc;
            return this;
        }

        /** The starting edge in px. */
        public Flight size(float size) {
            this.size = size;
            return this;
        }

        /** The edge it lands at in px; negative keeps the starting size. */
        public Flight endSize(float endSize) {
            this.endSize = endSize;
            return this;
        }

        /** The motion-curve easing. */
        public Flight easing(Easing easing) {
            this.easing = easing;
            return this;
        }

        /** An RGB tint for trail particles dropped behind the icon; negative disables the trail. */
        public Flight trail(int trailRgb) {
            this.trailRgb = trailRgb;
            return this;
        }

        /** The callback run on the frame the flight lands. */
        public Flight onLand(Runnable onLand) {
            this.onLand = onLand;
            return this;
        }
    }
}
