package selnenor.vault.item.render.glint;

import net.minecraft.client.Minecraft;

/**
 * Timing for a vertical sprite strip: frames are stacked top to bottom, each shown frameDuration
 * ticks, then an optional pause holds the last frame.
 */
public class GlintAnimationData {
    /**
     * A single frame, so it always uses the full texture.
     */
    public static final GlintAnimationData STATIC = new GlintAnimationData(1, 1);

    private final int frameCount;
    private final int frameDuration;
    private final boolean interpolate;
    private final int pauseDuration; // Pause duration in ticks after animation completes

    public GlintAnimationData(int frameCount, int frameDuration) {
        this(frameCount, frameDuration, false, 0);
    }

    public GlintAnimationData(int frameCount, int frameDuration, boolean interpolate) {
        this(frameCount, frameDuration, interpolate, 0);
    }

    /**
     * Frame count and duration are at least 1, which keeps the divisions by frameDuration safe.
     * Pause is at least 0.
     */
    public GlintAnimationData(int frameCount, int frameDuration, boolean interpolate, int pauseDuration) {
        this.frameCount = Math.max(1, frameCount);
        this.frameDuration = Math.max(1, frameDuration);
        this.interpolate = interpolate;
        this.pauseDuration = Math.max(0, pauseDuration);
    }

    /**
     * Creates an animation from McMeta frametime data
     * Uses discrete frame jumps (McMeta style)
     */
    public static GlintAnimationData fromMcMeta(int frameCount, int frameDuration) {
        return new GlintAnimationData(frameCount, frameDuration, false);
    }

    /**
     * Creates an animation with continuous frame blending
     */
    public static GlintAnimationData smooth(int frameCount, int frameDuration) {
        return new GlintAnimationData(frameCount, frameDuration, true);
    }

    /**
     * Creates an animation with a pause between cycles
     */
    public static GlintAnimationData withPause(int frameCount, int frameDuration, int pauseDuration) {
        return new GlintAnimationData(frameCount, frameDuration, false, pauseDuration);
    }

    /**
     * Creates a smooth animation with a pause between cycles
     */
    public static GlintAnimationData smoothWithPause(int frameCount, int frameDuration, int pauseDuration) {
        return new GlintAnimationData(frameCount, frameDuration, true, pauseDuration);
    }

    public int getFrameCount() { return frameCount; }
    public int getFrameDuration() { return frameDuration; }
    public boolean shouldInterpolate() { return interpolate; }
    public int getPauseDuration() { return pauseDuration; }

    /**
     * Gets the current frame based on game time
     * Handles pause periods between animation cycles
     */
    public int getCurrentFrame(long gameTime) {
        if (frameCount <= 1) return 0;

        // Total cycle duration = animation time + pause time
        int totalCycleDuration = (frameCount * frameDuration) + pauseDuration;
        // Only reachable when the int product overflows.
        if (totalCycleDuration <= 0) return 0;

        // For example, 13 frames, 2 ticks and a pause of 40 give a cycle of 66. Game time 75 maps
        // to cycleTime 9 and frame 4, while game time 100 maps to cycleTime 34, which falls in the
        // pause and returns frame 12.
        long cycleTime = gameTime % totalCycleDuration;
        int animationDuration = frameCount * frameDuration;

        // If we're in the pause period, return the last frame
        if (cycleTime >= animationDuration) {
            return frameCount - 1;
        }

        // Otherwise calculate which frame we're on
        long animationTime = cycleTime / frameDuration;
        // cycleTime is already below animationDuration here, so the min only guards the bound.
        return (int) Math.min(animationTime, frameCount - 1);
    }

    /**
     * Gets texture coordinates for a specific frame
     */
    public GlintConfiguration.TextureCoords getFrameCoords(int frame) {
        if (frameCount <= 1) {
            return GlintConfiguration.TextureCoords.FULL;
        }

        // Calculate V coordinates based on frame
        // Not clamped to [0,1]
        float frameHeight = 1.0f / frameCount;
        // For example, with 4 frames, frame 2 covers V 0.5 to 0.75.
        float v1 = frame * frameHeight;
        float v2 = (frame + 1) * frameHeight;

        // For vertical animations, U stays constant (full width)
        return new GlintConfiguration.TextureCoords(0, v1, 1, v2);
    }

    /**
     * Gets interpolated texture coordinates for smooth animation
     */
    public GlintConfiguration.TextureCoords getInterpolatedCoords(long gameTime) {
        if (!interpolate || frameCount <= 1) {
            return getFrameCoords(getCurrentFrame(gameTime));
        }

        // Calculate total cycle with pause
        int totalCycleDuration = (frameCount * frameDuration) + pauseDuration;
        if (totalCycleDuration <= 0) {
            return getFrameCoords(0);
        }

        long cycleTime = gameTime % totalCycleDuration;
        int animationDuration = frameCount * frameDuration;

        // If we're in the pause period, return the last frame
        if (cycleTime >= animationDuration) {
            return getFrameCoords(frameCount - 1);
        }

        // Otherwise calculate frame and interpolation
        long animationTime = cycleTime / frameDuration;
        int currentFrame = (int) Math.min(animationTime, frameCount - 1);
        // The last frame returns just below, so nextFrame is always currentFrame + 1 when it is
        // used.
        int nextFrame = (currentFrame + 1) % frameCount;

        // Don't interpolate if we're on the last frame
        if (currentFrame == frameCount - 1) {
            return getFrameCoords(currentFrame);
        }

        // Calculate interpolation factor
        float progress = (float)(cycleTime % frameDuration) / frameDuration;

        GlintConfiguration.TextureCoords current = getFrameCoords(currentFrame);
        GlintConfiguration.TextureCoords next = getFrameCoords(nextFrame);

        // Interpolate V coordinates only
        float v1 = current.v1() + (next.v1() - current.v1()) * progress;
        float v2 = current.v2() + (next.v2() - current.v2()) * progress;

        return new GlintConfiguration.TextureCoords(0, v1, 1, v2);
    }

    /**
     * Gets UV coordinates based on animation settings and game time
     */
    public GlintConfiguration.TextureCoords getCoords(long gameTime) {
        // Non-interpolated data always gets discrete frame jumps.
        return interpolate ?
                getInterpolatedCoords(gameTime) :
                getFrameCoords(getCurrentFrame(gameTime));
    }

    /**
     * Get current game time for animation
     */
    public static long getCurrentGameTime() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            return mc.f_91073_.m_46467_();
        }
        // 50 ms matches one tick at 20 ticks per second, so frame timing stays comparable without
        // a level.
        return System.currentTimeMillis() / 50; // Fallback when no level is loaded
    }
}
