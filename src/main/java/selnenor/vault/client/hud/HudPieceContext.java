/*
 * Carries per-frame drawing inputs to a HudPiece: prepare copies the frame's shared values and
 * adds the element's own show value, scale and screen corner. PieceEntry owns one instance and
 * calls prepare immediately before render, so a piece should read it during render only; a
 * reference kept for later sees whatever the next prepare wrote.
 */
package selnenor.vault.client.hud;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * What a HUD element needs to draw itself. One object is refilled and handed
 * out again for every frame.
 */
public final class HudPieceContext {
    private PoseStack poseStack;
    private float partialTicks;
    private boolean editing;
    private int screenWidth;
    private int screenHeight;
    private double nowMs;
    private float deltaSeconds;
    /**
     * Before the first prepare, show reads ALWAYS and scale reads 1.
     */
    private HudShow show = HudShow.ALWAYS;
    private float scale = 1;
    private int left;
    private int top;

    void prepare(HudFrame frame, HudShow show, float scale, int left, int top) {
        this.poseStack = frame.poseStack();
        this.partialTicks = frame.partialTicks();
        this.editing = frame.editing();
        this.screenWidth = frame.screenWidth();
        this.screenHeight = frame.screenHeight();
        this.nowMs = frame.nowMs();
        this.deltaSeconds = frame.deltaSeconds();
        this.show = show;
        this.scale = scale;
        // Left and top are the element's on-screen corner as measured, while drawing itself starts
        // at local (0,0).
        this.left = left;
        this.top = top;
    }

    /** The frame matrix, already translated and scaled for the element. */
    public PoseStack poseStack() {
        return poseStack;
    }

    public float partialTicks() {
        return partialTicks;
    }

    public boolean editing() {
        return editing;
    }

    public int screenWidth() {
        return screenWidth;
    }

    public int screenHeight() {
        return screenHeight;
    }

    public double nowMs() {
        return nowMs;
    }

    public float deltaSeconds() {
        return deltaSeconds;
    }

    /** The "show" value in effect. */
    public HudShow show() {
        return show;
    }

    /** Factor to scale UI positions and sizes by. */
    public float scale() {
        // PieceEntry passes the same value it has already applied to the pose stack.
        return scale;
    }

    /** Left edge of this element on the screen. */
    public int screenLeft() {
        return left;
    }

    /** Top edge of this element on the screen. */
    public int screenTop() {
        return top;
    }
}
