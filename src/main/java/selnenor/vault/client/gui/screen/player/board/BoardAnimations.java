/*
 * Tracks the board's animations as start timestamps keyed by node, pip or link, plus lists of
 * shockwaves, sparks, pulses and drifting motes. Start methods record the current clock time,
 * sometimes plus a delay, and query methods turn elapsed time into eased progress every frame.
 * Queries also remove entries once their progress reaches one, so polling is what cleans up
 * finished animations. Arriving pulses restart the centre flash, and no shockwaves, pulses or
 * sparks are queued while GuiMotion reports motion is off.
 */
package selnenor.vault.client.gui.screen.player.board;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.world.phys.Vec2;

/**
 * Runtime animation state for the board. Every animation is advanced
 * and queried against the clock {@link #now()} instead of ticks.
 * All durations and intensities come from {@link BoardMotion}.
 */
public final class BoardAnimations {

    /**
     * The one time source for this class and its records; every start time and progress check is
     * measured against it, so elapsed-time arithmetic depends on never mixing in another clock.
     */
    public static long now() {
        return net.minecraft.Util.m_137550_();
    }

    private final BoardMotion motion;

    /**
     * The random and motes fields are initialised before this body runs, even though they are
     * declared below it. Each mote gets x and y in 0 to 1, speed between 0.004 and 0.014, and
     * phase between 0 and 6. No method adds or removes motes afterwards.
     */
    public BoardAnimations(BoardMotion motion) {
        this.motion = motion;
        for (int i = 0; i < motion.moteCount(); i++) {
            this.motes.add(
                    new Mote(
                            this.random.nextFloat(),
                            this.random.nextFloat(),
                            0.004F + this.random.nextFloat() * 0.010F,
                            this.random.nextFloat() * 6.0F
                    )
            );
        }
    }

    /**
     * Everything "breathes" at the same time-based pace.
     */
    public static float breathe(int periodMs, double phase) {
        // Elapsed time divided by the period counts cycles, so with periodMs 2000 at clock 500 t
        // is 0.25, a quarter turn of the wave; phase shifts callers apart. The wave value is
        // halved and centred on 0.5.
        double t = (double) now() / (double) periodMs;
        return 0.5F + 0.5F * GuiMotion.wave(t * Math.PI * 2.0 + phase);
    }

    public BoardMotion getMotion() {
        return this.motion;
    }

    private final Random random = new Random();
    /**
     * Holds at most one animation per node; starting another replaces the running one.
     */
    private final Map<String, BoardAnimations.NodeAnimation> nodeAnimations = new HashMap<>();
    /**
     * Values are scheduled start times with the delay already added, not the time of the call.
     */
    private final Map<String, Long> pops = new HashMap<>();
    private final Map<String, BoardAnimations.LinkDraw> linkDraws = new HashMap<>();
    private final List<BoardAnimations.Shockwave> shockwaves = new ArrayList<>();
    private final List<BoardAnimations.Spark> sparks = new ArrayList<>();
    private final List<BoardAnimations.Pulse> pulses = new ArrayList<>();
    private final List<BoardAnimations.Mote> motes = new ArrayList<>();
    /**
     * Long.MIN_VALUE marks "never started" for these three timestamps.
     */
    private long shakeStartMs = Long.MIN_VALUE;
    private long centreFlashMs = Long.MIN_VALUE;
    private long counterPopMs = Long.MIN_VALUE;

    /**
     * Restarts from zero even if the node is mid-animation, because put overwrites the existing
     * entry.
     */
    public void startNodeAnimation(String nodeId, BoardAnimations.NodeAnimationType type) {
        this.nodeAnimations.put(nodeId, new BoardAnimations.NodeAnimation(type, now()));
    }

    /**
     * Schedules the pop for the given key to start after the delay.
     */
    public void startPop(String pipAddress, long delayMs) {
        this.pops.put(pipAddress, now() + delayMs);
    }

    public void startLinkDraw(String linkKey, String fromNodeId) {
        this.linkDraws.put(linkKey, new BoardAnimations.LinkDraw(now(), fromNodeId));
    }

    public void startShake() {
        this.shakeStartMs = now();
    }

    public void flashCentre() {
        this.centreFlashMs = now();
    }

    public void popCounter() {
        this.counterPopMs = now();
    }

    /**
     * The start time includes the delay, so the shockwave's progress stays negative until the
     * delay has passed.
     */
    public void addShockwave(float x, float y, float fromRadius, float toRadius, long delayMs, float durationMs, int rgb, int width) {
        if (!GuiMotion.isOff()) {
            this.shockwaves.add(new BoardAnimations.Shockwave(x, y, fromRadius, toRadius, now() + delayMs, durationMs, rgb, width));
        }
    }

    /**
     * Queues a pulse that travels along the given points.
     */
    public void addPulse(List<Vec2> points, int rgb, long delayMs, float durationMs) {
        if (!GuiMotion.isOff()) {
            this.pulses.add(new BoardAnimations.Pulse(points, now() + delayMs, durationMs, rgb));
        }
    }

    public void spawnSparks(float x, float y, int count, int[] rgbs, float speed, float life) {
        if (!GuiMotion.isOff()) {
            long now = now();

            for (int i = 0; i < count; i++) {
                // Each spark leaves in a random direction at 35 to 100 percent of speed. Its
                // vertical velocity is reduced by 0.15 of speed. Its life is 60 to 120 percent of
                // the given life. Colours cycle by index, so with three colours the fourth spark
                // reuses the first.
                double angle = this.random.nextDouble() * Math.PI * 2.0;
                float mag = speed * (0.35F + this.random.nextFloat() * 0.65F);
                this.sparks.add(new BoardAnimations.Spark(
                        x, y,
                        (float) Math.cos(angle) * mag,
                        (float) Math.sin(angle) * mag - speed * 0.15F,
                        now,
                        life * (0.6F + this.random.nextFloat() * 0.6F),
                        rgbs[i % rgbs.length],
                        this.motion
                ));
            }
        }
    }

    public BoardAnimations.NodeLook getNodeLook(String nodeId, boolean isBiggestNode) {
        BoardAnimations.NodeAnimation anim = this.nodeAnimations.get(nodeId);
        if (anim == null) {
            return BoardAnimations.NodeLook.STILL;
        } else {
            // Elapsed milliseconds since the animation started; every branch feeds it into
            // GuiMotion.progress with its own duration.
            float progress = now() - anim.startMs();

            return switch (anim.type()) {
                case POP -> {
                    // The biggest node stretches the pop: with popMs 300, popTime 1 and
                    // bigPopTimeFactor 1.5 it lasts 450 ms instead of 300.
                    float duration = this.motion.popMs() * this.motion.popTime() * (isBiggestNode ? this.motion.bigPopTimeFactor() : 1.0F);
                    float t = GuiMotion.progress(progress, duration);
                    if (t >= 1.0F) {
                        this.nodeAnimations.remove(nodeId);
                        yield BoardAnimations.NodeLook.STILL;
                    }
                    // Scale swells and settles along the bump curve while the white flash fades
                    // linearly from 1 to 0.
                    yield new BoardAnimations.NodeLook(
                            1.0F + this.motion.popScale() * this.motion.popSize() * Easing.BUMP.calc(t),
                            1.0F - t,
                            0.0F,
                            0.0F
                    );
                }
                case PEND -> {
                    float duration = this.motion.pendMs();
                    float t = GuiMotion.progress(progress, duration);
                    if (t >= 1.0F) {
                        this.nodeAnimations.remove(nodeId);
                        yield BoardAnimations.NodeLook.STILL;
                    }
                    yield new BoardAnimations.NodeLook(1.0F + this.motion.pendScale() * Easing.BUMP.calc(t), 0.0F, 0.0F, 0.0F);
                }
                case DENY -> {
                    float duration = this.motion.denyMs();
                    float t = GuiMotion.progress(progress, duration);
                    if (t >= 1.0F) {
                        this.nodeAnimations.remove(nodeId);
                        yield BoardAnimations.NodeLook.STILL;
                    }
                    // Shakes sideways through two and a half sine cycles with a 2-pixel amplitude
                    // that decays, rounded to whole pixels. At t 0.1 this is sin(0.5π)·2·0.9 =
                    // 1.8, giving 2. The red flash fades with it.
                    yield new BoardAnimations.NodeLook(
                            1.0F,
                            0.0F,
                            Math.round(Math.sin(t * Math.PI * 5.0) * 2.0 * (1.0F - t)),
                            1.0F - t
                    );
                }
                case UNLEARN -> {
                    float duration = this.motion.unlearnMs();
                    float t = GuiMotion.progress(progress, duration);
                    if (t >= 1.0F) {
                        this.nodeAnimations.remove(nodeId);
                        yield BoardAnimations.NodeLook.STILL;
                    }
                    // Uses the same bump as PEND but subtracts it, so the node briefly shrinks
                    // instead of swelling.
                    yield new BoardAnimations.NodeLook(
                            1.0F - this.motion.unlearnScale() * Easing.BUMP.calc(t),
                            0.0F,
                            0.0F,
                            0.0F
                    );
                }
            };
        }
    }

    /**
     * Grow amount of a scheduled pop, or 0 when it is not playing.
     */
    public float getPopGrow(String pipAddress) {
        Long startMs = this.pops.get(pipAddress);
        if (startMs == null) {
            return 0.0F;
        } else {
            // Before the scheduled start t is at or below zero, and the method returns 0 while
            // keeping the entry, so a delayed pop stays queued until its time comes.
            float t = GuiMotion.progress(now() - startMs, this.motion.pipPopMs());
            if (t >= 1.0F) {
                this.pops.remove(pipAddress);
                return 0.0F;
            } else {
                return t <= 0.0F ? 0.0F : Easing.BUMP.calc(t);
            }
        }
    }

    public Optional<BoardAnimations.LinkDrawProgress> getLinkDraw(String linkKey) {
        BoardAnimations.LinkDraw draw = this.linkDraws.get(linkKey);
        if (draw == null) {
            return Optional.empty();
        } else {
            // On the frame that finishes, the entry is removed but progress is still returned at
            // full value. This lets the link draw complete once before later calls return empty.
            float t = GuiMotion.progress(now() - draw.startMs(), this.motion.linkDrawMs());
            if (t >= 1.0F) {
                this.linkDraws.remove(linkKey);
            }

            return Optional.of(new BoardAnimations.LinkDrawProgress(Easing.EASE_OUT_CUBIC.calc(t), draw.fromNodeId()));
        }
    }

    public float getCentreFlash() {
        return this.getCentreFlash(this.motion.flashMs());
    }

    /**
     * Decays from 1 toward 0 over decayMs after flashCentre; it stays 0 if no flash was ever
     * started. The overload lets callers fade the same flash at their own rate.
     */
    public float getCentreFlash(float decayMs) {
        return this.centreFlashMs == Long.MIN_VALUE ? 0.0F : 1.0F - GuiMotion.progress(now() - this.centreFlashMs, decayMs);
    }

    public float getCounterPop() {
        // The bump curve runs over hudPopMs from the last popCounter call.
        return Easing.BUMP.calc(GuiMotion.progress(now() - this.counterPopMs, this.motion.hudPopMs()));
    }

    public Vec2 getShakeOffset() {
        // Negative intensity means no shake is playing, so no offset is applied. Otherwise the
        // amplitude falls linearly from half of shakePixels to zero. The two axes use different
        // frequencies so they do not move in lockstep.
        float intensity = GuiMotion.playingProgress(now() - this.shakeStartMs, this.motion.shakeMs());
        if (intensity < 0.0F) {
            return Vec2.f_82462_;
        } else {
            float amount = this.motion.shakePixels() * (1.0F - intensity) * 0.5F;
            long t = now();
            return new Vec2((float) Math.sin(t * 0.09) * amount, (float) Math.cos(t * 0.113) * amount);
        }
    }

    public List<BoardAnimations.Pulse> collectArrivedPulses() {
        long now = now();
        List<BoardAnimations.Pulse> arrived = new ArrayList<>();
        // Removal and collection happen in one pass, so each arrived pulse is handed to a caller
        // exactly once.
        this.pulses.removeIf(p -> {
            boolean done = now - p.startMs() >= p.durationMs();
            if (done) {
                arrived.add(p);
            }

            return done;
        });
        // Any arrival restarts the centre flash, even if one is already fading.
        if (!arrived.isEmpty()) {
            this.flashCentre();
        }

        return arrived;
    }

    public List<BoardAnimations.Shockwave> getShockwaves() {
        long now = now();
        // Prunes expired entries, then returns the internal list itself. Delayed shockwaves have a
        // negative age and survive the prune.
        this.shockwaves.removeIf(s -> now - s.startMs() >= s.durationMs());
        return this.shockwaves;
    }

    public List<BoardAnimations.Spark> getSparks() {
        long now = now();
        // Sparks expire by their own randomised life, not a shared duration.
        this.sparks.removeIf(s -> now - s.startMs() >= s.lifeMs());
        return this.sparks;
    }

    public List<BoardAnimations.Pulse> getPulses() {
        // Nothing is pruned here; pulses leave the list only through collectArrivedPulses.
        return this.pulses;
    }

    public List<BoardAnimations.Mote> getMotes() {
        return this.motes;
    }

    public static enum NodeAnimationType {
        POP,
        PEND,
        DENY,
        UNLEARN;
    }

    private record LinkDraw(long startMs, String fromNodeId) {
    }

    public record LinkDrawProgress(float progress, String fromNodeId) {
    }

    public record Mote(float x, float y, float speed, float phase) {
    }

    private record NodeAnimation(BoardAnimations.NodeAnimationType type, long startMs) {
    }

    public record NodeLook(float scale, float whiteFlash, float offsetX, float redFlash) {
        public static final BoardAnimations.NodeLook STILL = new BoardAnimations.NodeLook(1.0F, 0.0F, 0.0F, 0.0F);

        /**
         * Compares identity, so only the shared STILL constant counts; a new instance with the
         * same values does not.
         */
        public boolean isStill() {
            return this == STILL;
        }
    }

    public record Pulse(List<Vec2> points, long startMs, float durationMs, int rgb) {
        public float progress() {
            // Goes negative while a delayed pulse waits and rises past 1 if it is not collected in
            // time.
            return (float) (BoardAnimations.now() - this.startMs) / this.durationMs;
        }
    }

    public record Shockwave(float x, float y, float fromRadius, float toRadius, long startMs, float durationMs, int rgb, int width) {
        public float progress() {
            return (float) (BoardAnimations.now() - this.startMs) / this.durationMs;
        }
    }

    public record Spark(float x, float y, float velocityX, float velocityY, long startMs, float lifeMs, int rgb, BoardMotion motion) {
        public Vec2 position() {
            float age = BoardAnimations.now() - this.startMs;
            float life = age / this.lifeMs;
            // Travel eases toward sparkTravel exponentially, reaching about 63 percent when age
            // equals sparkTravelEaseMs. The fall grows with the square of the life fraction, so
            // sparks drop faster late in their lives.
            float ease = (float) (1.0 - Math.exp(-age / this.motion.sparkTravelEaseMs()));
            float t = ease * this.motion.sparkTravel();
            return new Vec2(this.x + this.velocityX * t, this.y + this.velocityY * t + life * life * this.motion.sparkFall());
        }

        public float alpha() {
            float t = (BoardAnimations.now() - this.startMs) / this.lifeMs;
            // Fades along a quadratic curve: alpha is 0.75 at half life and 0 when life ends.
            return 1.0F - t * t;
        }
    }
}
