/*
 * Provides the shared HUD module behaviour: a stored key, name and description, and the pose-stack
 * transform that puts the module's content top-left at (0, 0). Both render paths check whether the
 * module is hidden and then go through renderPositioned. That method scales, moves to the stored
 * anchor and shifts by the pivot, then calls the subclass body. getTopLeftCorner and
 * topLeftToAnchorPosition use the same pivot maths in screen pixels, so the edit screen and
 * rendering agree. Subclasses supply getPosition, base size and content, and may override scale,
 * anchor and reset.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.context.IModuleRenderContext;
import selnenor.vault.util.Alignment;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.client.Minecraft;

/**
 * Base implementation for {@link InventoryHudModule} that handles the
 * scale + anchor-pivot + position transform so each subclass only has to
 * draw its content.
 *
 * <h3>Draw-origin convention</h3>
 * <p>When {@link #renderModule} is called, the pose stack has the following
 * transforms applied (in order):</p>
 * <ol>
 *   <li>Scale by {@link #getScale()} in X and Y.</li>
 *   <li>Translate to {@code (scaledX, scaledY)} of the stored anchor point on screen.</li>
 *   <li>Translate by the pivot offset for {@link #getAnchorPoint()} and the
 *       module's natural content size, so the anchor point sits at the right
 *       corner/edge of the module.</li>
 * </ol>
 * <p>Net result: <em>pose-stack origin == top-left of the rendered content</em>.
 * Subclasses draw from {@code (0, 0)} regardless of alignment. For {@link
 * Alignment.Horizontal#RIGHT}, subclasses should reserve horizontal space by using
 * {@link #baseWidth(IModuleRenderContext)} for their layout math.</p>
 */
public abstract class AbstractHudModule<T extends IModuleRenderContext> implements InventoryHudModule<T> {

    /**
     * Identifier returned by key(); it is separate from the name shown to players.
     */
    private final String key;
    @Getter private final String displayName;
    @Getter private final String description;

    protected AbstractHudModule(String key, String displayName, String description) {
        this.key = key;
        this.displayName = displayName;
        this.description = description;
    }

    @Override
    public String key() {
        return this.key;
    }

    /**
     * Renders the module with positioning applied before delegating to
     * {@link #renderModule(IModuleRenderContext)}. A hidden module is still
     * rendered while the HUD is being edited.
     */
    @Override
    public void render(T context) {
        // During editing a hidden module is still drawn, so it can be found and moved.
        if (isHidden(context) && !context.isEditing()) return;
        renderPositioned(context, this::renderModule);
    }

    /**
     * Renders {@link #renderModuleWhileKeyHidden} with positioning applied,
     * unless the module is hidden.
     */
    @Override
    public void renderWhileKeyHidden(T context) {
        // Unlike render, this path is skipped for a hidden module even while editing.
        if (isHidden(context)) return;
        renderPositioned(context, this::renderModuleWhileKeyHidden);
    }

    /** Content drawn while the key is held; draws nothing by default. */
    protected void renderModuleWhileKeyHidden(T context) {}

    /**
     * Execute a body of rendering with the scale + anchor-point + origin-shift
     * pose-stack transforms applied, then pop. Shared by both render paths.
     */
    private void renderPositioned(T context, Consumer<T> body) {
        HudPosition position = getPosition();
        // With no position nothing is pushed, so there is no pop to match.
        if (position == null) return;

        float scale = getScale();
        int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
        Alignment anchor = getAnchorPoint();

        PoseStack poseStack = context.getPoseStack();
        poseStack.m_85836_();

        poseStack.m_85841_(scale, scale, 1.0F);
        // The translation is applied after scaling, so the pixel position is divided by the scale
        // to land on the right screen pixel. At scale 2, a position of 100 becomes 50 units, which
        // is 100 pixels on screen.
        poseStack.m_85837_(
                position.getScaledX(screenWidth) / scale,
                position.getScaledY(screenHeight) / scale,
                0);
        // Pivot offsets are in unscaled units, so the current scale enlarges them. At scale 2 with
        // a RIGHT anchor and base width 72, content starts 144 pixels left of the anchor.
        poseStack.m_85837_(
                pivotOffsetX(anchor, baseWidth(context)),
                pivotOffsetY(anchor, baseHeight(context)),
                0);

        body.accept(context);

        // This pop must always follow the body; otherwise the transforms would leak into every
        // later HUD draw.
        poseStack.m_85849_();
    }

    /**
     * Draw the module's actual content. The pose stack applies scale, position
     * and pivot translation before this is called, so content is drawn from
     * {@code (0, 0)} as its top-left corner.
     *
     * <p>Example for a right-aligned module: if your content is 60 natural
     * pixels wide, the pivot already shifts the origin 60 pixels to the left
     * of the anchor, so drawing at {@code x = 0} makes the content end at the
     * anchor.</p>
     */
    protected abstract void renderModule(T context);

    /**
     * The position to use for this module on the HUD. Return {@code null} to
     * indicate the module has no HUD position; it is then not rendered.
     */
    @Override
    @Nullable
    public abstract HudPosition getPosition();

    /**
     * Write a new anchor-point position back to the underlying option. The
     * default implementation is a no-op; override it in subclasses so the
     * edit screen can commit drag positions.
     */
    @Override
    public void setPosition(HudPosition pos) {}

    /** Client-side scale multiplier applied via the pose stack. */
    @Override
    public float getScale() {
        return 1.0F;
    }

    /**
     * Which corner/edge of the module the position's {@code anchorPoint}
     * refers to. Defaults to {@link Alignment.Horizontal#LEFT} +
     * {@link Alignment.Vertical#TOP} (top-left anchor).
     */
    protected Alignment getAnchorPoint() {
        return new Alignment(Alignment.Horizontal.LEFT, Alignment.Vertical.TOP);
    }

    /**
     * X offset that places the pose-stack origin at the top-left of the
     * module, given its horizontal alignment. For LEFT the origin is already
     * at the stored anchor (0). For CENTER the module's top-left is half its
     * width to the left. For RIGHT the origin is shifted left by the full
     * width so the right edge of the visible content lands at the anchor.
     */
    private static float pivotOffsetX(Alignment anchor, int baseWidth) {
        switch (anchor.getHorizontal()) {
            case LEFT:   return 0;
            case CENTER: return -baseWidth / 2.0f;
            case RIGHT:  return -baseWidth;
            // Can't be reached for the three Horizontal values handled above.
            default:     throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Works the same way as pivotOffsetX, using the vertical alignment and base height.
     */
    private static float pivotOffsetY(Alignment anchor, int baseHeight) {
        switch (anchor.getVertical()) {
            case TOP:    return 0;
            case MIDDLE: return -baseHeight / 2.0f;
            case BOTTOM: return -baseHeight;
            default:     throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Compute the top-left screen corner of this module's content, using the
     * base size scaled by {@link #getScale()}. Returns {@code (0, 0)} when the
     * module has no position.
     */
    @Override
    public int[] getTopLeftCorner(T context, int screenWidth, int screenHeight) {
        HudPosition position = getPosition();
        if (position == null) return new int[] { 0, 0 };

        float scale = getScale();
        Alignment anchor = getAnchorPoint();

        // Each offset is cut to an int after scaling. For CENTER with width 13 at scale 1.5, -6.5
        // × 1.5 = -9.75 becomes -9.
        int topLeftX = position.getScaledX(screenWidth)
                + (int) (pivotOffsetX(anchor, baseWidth(context)) * scale);
        int topLeftY = position.getScaledY(screenHeight)
                + (int) (pivotOffsetY(anchor, baseHeight(context)) * scale);
        return new int[] { topLeftX, topLeftY };
    }

    /**
     * Convert user-space top-left pixel coordinates (as in the edit screen's
     * drag state) into a new {@link HudPosition} that positions this module's
     * anchor point at the corresponding screen location, relative to the
     * screen anchor nearest to that point.
     */
    @Override
    public HudPosition topLeftToAnchorPosition(T context,
            int topLeftX, int topLeftY, int screenWidth, int screenHeight) {
        float scale = getScale();
        Alignment anchor = getAnchorPoint();

        // topLeft = anchor_point + pivotOffset * scale, so invert:
        int anchorX = topLeftX - (int) (pivotOffsetX(anchor, baseWidth(context)) * scale);
        int anchorY = topLeftY - (int) (pivotOffsetY(anchor, baseHeight(context)) * scale);

        Alignment picked = HudPosition.pickNearestAnchor(anchorX, anchorY, screenWidth, screenHeight);
        return HudPosition.fromPixels(anchorX, anchorY, screenWidth, screenHeight, picked);
    }

    /**
     * Unscaled content width. Override in modules so they can reserve the
     * right amount of horizontal room; the default is 16.
     */
    protected int baseWidth(T context) {
        return 16;
    }

    protected int baseHeight(T context) {
        return 16;
    }

    @Override
    public int getWidth(T context) {
        // Uses the context's render scale rather than getScale(), rounded to the nearest pixel.
        // For example, 72 × 1.5 gives 108.
        return Math.round(baseWidth(context) * context.getRenderScale());
    }

    @Override
    public int getHeight(T context) {
        return Math.round(baseHeight(context) * context.getRenderScale());
    }

    /**
     * Reset this HUD element to its default position and scale.
     * Default implementation is a no-op; override in subclasses to reset
     * the underlying option values.
     */
    @Override
    public void resetToDefaultPosition() {
    }
}
