/*
 * Holds one frame's drawing state, refilled by begin() before each pass and read through plain
 * getters by pieces while they measure and draw. The same instance has to be reused across frames,
 * since lastFrameMs carries the previous begin() time that deltaSeconds is worked out from.
 */
package selnenor.vault.client.hud;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * The data a piece needs before it can answer "how big am I?" or draw itself: the drawing
 * handles, the screen size, and the frame's timing.
 */
public final class HudFrame {

    /** The longest stretch of time a single frame may count for, in seconds. */
    private static final double MAX_FRAME_SECONDS = 0.1;

    private PoseStack poseStack;
    private float partialTicks;
    private boolean editing;
    private boolean inVault;
    private int screenWidth;
    private int screenHeight;
    private double nowMs;
    private float deltaSeconds;
    /**
     * -1 marks that no frame has begun yet, so the first begin() gets a delta of zero.
     */
    private double lastFrameMs = -1;

    /** Sets up the frame's drawing handles and timing for the pass about to run. */
    public void begin(PoseStack poseStack, float partialTicks, boolean editing, boolean inVault,
                      int screenWidth, int screenHeight, double nowMs) {
        this.poseStack = poseStack;
        this.partialTicks = partialTicks;
        this.editing = editing;
        this.inVault = inVault;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The gap is converted to seconds and held between 0 and MAX_FRAME_SECONDS: a 16 ms gap
        // gives 0.016, a 500 ms stall gives 0.1, and a clock that steps backwards gives 0.
        this.deltaSeconds = this.lastFrameMs < 0 ? 0F : (float) Math.max(
                0D, Math.min(MAX_FRAME_SECONDS, (nowMs - this.lastFrameMs) / 1000D));
        // Recorded after the delta is worked out, so the next frame measures from this one.
        this.lastFrameMs = nowMs;
        this.nowMs = nowMs;
    }

    /** The matrix stack pieces draw with. */
    public PoseStack poseStack() {
        return this.poseStack;
    }

    public float partialTicks() {
        return this.partialTicks;
    }

    /** True while the HUD editor is drawing this frame. */
    public boolean editing() {
        return this.editing;
    }

    /** True while the player is in a vault. */
    public boolean inVault() {
        return this.inVault;
    }

    /** The full screen width. */
    public int screenWidth() {
        return this.screenWidth;
    }

    /** The full screen height. */
    public int screenHeight() {
        return this.screenHeight;
    }

    /** Now, in milliseconds. */
    public double nowMs() {
        return this.nowMs;
    }

    /** How many seconds this frame counts for, capped so a long hang makes no big jump. Zero on the first frame. */
    public float deltaSeconds() {
        return this.deltaSeconds;
    }
}
