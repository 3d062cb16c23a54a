/*
 * Drives time-based animation of named numeric tracks: callers add keyframes per key, advance one
 * shared clock with tick, and read each track's value at the current time with get. All tracks
 * share one time and one duration, the latest track end seen so far. The playback mode decides
 * what tick does at that end, and the backwards flag mirrors every read.
 */
package selnenor.vault.client.gui.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.util.Tween;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ElementAnimator {

    /**
     * One keyframe track per key; Property calls use the constant's name, so a string key equal to
     * that name reaches the same track.
     */
    private final Map<String, KeyframeAnimation> animations = new HashMap<>();

    private float time;

    /**
     * Grows in addFrame and in the delayed get, never shrinks; while it is zero, tick does
     * nothing.
     */
    private float duration;

    private boolean playing;

    private Playback playback = Playback.PLAY_ONCE;
    // default for ping pong -> start forward
    private boolean pingPongForward = true;
    /**
     * Affects reads only: tick still moves time forward, and evaluation mirrors the frames.
     */
    private boolean backwards = false;

    public ElementAnimator() {
        this(false);
    }

    public ElementAnimator(boolean defaultPlaying) {
        this(defaultPlaying, Playback.PLAY_ONCE);
    }

    public ElementAnimator(boolean defaultPlaying, Playback playback) {
        this.playing = defaultPlaying;
        this.playback =playback;
        this.time = 0;
        this.duration = 0;
    }

    public ElementAnimator setPlayback(Playback playback) {
        this.playback = playback;
        return this;
    }

    public ElementAnimator addFrame(Property property, float time, float value, Tween easing) {
        KeyframeAnimation anim = animations.computeIfAbsent(property.name(), k -> new KeyframeAnimation());
        return addFrame(property.name(), time, value, easing);
    }

    public ElementAnimator addFrame(String key, float time, float value, Tween easing) {
        KeyframeAnimation anim = animations.computeIfAbsent(key, k -> new KeyframeAnimation());
        anim.addFrame(time, value, easing);
        // Taking the max means adding an earlier frame never shortens the animation.
        this.duration = Math.max(this.duration, anim.getDuration());
        return this;
    }

    public ElementAnimator addPositionKeyframe(float time, IPosition pos, Tween easing) {
        addFrame(Property.X, time, pos.x(), easing);
        addFrame(Property.Y, time, pos.y(), easing);
        return this;
    }

    public ElementAnimator addUniformScaleKeyframe(float time, float scale, Tween easing) {
        addFrame(Property.SCALE_X, time, scale, easing);
        addFrame(Property.SCALE_Y, time, scale, easing);
        return this;
    }

    public void start() {
        this.playing = true;
        this.time = 0;
        // new start should be in forward direction for pingpong
        this.pingPongForward = true;
    }

    public void pause() {
        this.playing = false;
    }

    public void stop() {
        this.playing = false;
        // Jumping to the end makes isFinished true for the non-looping modes, and get then reads
        // the final-time values.
        this.time = duration;
        // reset the ping pong direction to forward
        this.pingPongForward = true;
    }

    public void tick(float delta) {
        // With no frames the duration is zero, so nothing advances.
        if (!playing || duration <= 0)
            return;

        switch(playback) {
            case LOOP -> {
                this.time += delta;
                // Wraps by the remainder: duration 10, time 9 and delta 3 give 12, then 2; a time
                // of exactly 10 is kept.
                if (this.time > duration)
                    this.time %= duration;
            }
            case HOLD_ON_LAST_FRAME -> {
                this.time = Math.min(this.time + delta, duration);
            }
            case PING_PONG -> {
                // Moves by delta in the current direction, then clamps and flips at either end:
                // duration 10, time 9 and delta 3 going forward give 10 and turn back.
                this.time = this.time + (pingPongForward ? delta : -delta);
                if (this.time >= duration) {
                    this.time = duration;
                    pingPongForward = false;
                } else if (this.time <= 0) {
                    this.time = 0;
                    pingPongForward = true;
                }
            }
            // PLAY_ONCE clamps at the end and stops playing, so later ticks return early until
            // start is called.
            default -> {
                this.time += delta;
                if (this.time >= duration) {
                    this.time = duration;
                    this.playing = false;
                }
            }
        }
    }

    public float get(Property property) {
        return get(property.name());
    }

    public float get(String key) {
        KeyframeAnimation animation = this.animations.get(key);
        // A key with no frames reads as -1.
        if (animation == null)
            return -1;

        return animation.evaluate(time, backwards);
    }

    public float get(Property property, float delay) {
        return get(property.name(), delay);
    }

    public float get(String key, float delay) {
        KeyframeAnimation animation = this.animations.get(key);
        if (animation == null)
            return -1;

        // A delay shifts the track later and stretches the shared duration to cover it: a track
        // ending at 10 with delay 5 makes the duration at least 15.
        this.duration = Math.max(this.duration, animation.getDuration() + delay);

        // Until the delay has passed, the shifted time is at most zero, so a track whose first
        // frame is at zero or later returns its first value, or its last when backwards.
        return animation.evaluate(time - delay, backwards);
    }

    public boolean isFinished() {
        return switch (playback) {
            // Looping playbacks never finish
            case LOOP, PING_PONG -> false;
            // PLAY_ONCE and HOLD_ON_LAST_FRAME finish once time reaches duration; with no frames
            // both are zero, so they count as finished at once.
            default -> time >= duration;
        };
    }

    public float getTime() {
        return this.time;
    }

    public void apply(@NotNull PoseStack poseStack) {
        float x = get(Property.X);
        float y = get(Property.Y);
        // A missing X or Y track passes -1 here.
        poseStack.m_85837_(x, y, 0);
    }


    public ElementAnimator backwards() {
        this.backwards = true;
        return this;
    }

    public boolean isBackwards() {
        return this.backwards;
    }

    public ElementAnimator backwards(boolean backwards) {
        this.backwards = backwards;
        return this;
    }

    public enum Property {
        X, Y, WIDTH, HEIGHT, ROTATION, OPACITY, SCALE_X, SCALE_Y
    }

    public enum Playback {
        PLAY_ONCE,
        LOOP,
        HOLD_ON_LAST_FRAME,
        PING_PONG
    }
}
