/*
 * Draws a bar whose filled width follows a supplier on each frame. The progress is cleaned to the
 * range 0 to 1 and turned into a whole number of pixels of the element's width. The background is
 * always drawn over the full element; the foreground is drawn one step in front of it, only that
 * many pixels wide, anchored at the left or the right, using the matching share of its picture.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * A horizontal bar: the background stretched over the element, and over it the share of the
 * foreground that the progress (0 to 1, read every frame) fills, from the left or from the right.
 * The element takes the larger of the two pictures' sizes; a layout may widen it.
 */
public class HorizontalProgressBarElement<E extends HorizontalProgressBarElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    protected final TextureAtlasRegion background;
    protected final TextureAtlasRegion foreground;
    protected final Supplier<Float> progressSupplier;
    protected final Direction direction;
    protected boolean visible;

    public HorizontalProgressBarElement(IPosition position, TextureAtlasRegion background, TextureAtlasRegion foreground,
                                        Supplier<Float> progressSupplier, Direction direction) {
        // For example a 100x5 background and a 98x7 foreground give a 100x7 bar.
        super(Spatials.positionXYZ(position).size(
                Math.max(background.width(), foreground.width()),
                Math.max(background.height(), foreground.height())));
        this.background = background;
        this.foreground = foreground;
        this.progressSupplier = progressSupplier;
        this.direction = direction;
        this.visible = true;
    }

    /**
     * The progress now, kept inside 0 to 1.
     */
    public float getProgress() {
        Float progress = this.progressSupplier.get();
        // Null or NaN counts as no progress; other values are clamped, so 1.3 draws a full bar and
        // -0.2 an empty one.
        return progress == null || progress.isNaN() ? 0.0F : Mth.m_14036_(progress, 0.0F, 1.0F);
    }

    /**
     * How many pixels of the bar's width the foreground fills now.
     */
    public int getFillWidth() {
        // Rounded to the nearest pixel: 0.5 of a 101 px bar fills 51 px.
        return Math.round(this.getProgress() * this.worldSpatial.width());
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        int x = this.worldSpatial.x();
        int y = this.worldSpatial.y();
        int z = this.worldSpatial.z();
        int width = this.worldSpatial.width();
        int height = this.worldSpatial.height();
        // The background is drawn even at zero progress.
        renderer.render(this.background, poseStack, x, y, z, width, height);
        int fillWidth = this.getFillWidth();
        // Stopping here also keeps the division below from running with a zero width.
        if (fillWidth <= 0 || width <= 0) {
            return;
        }
        // The share of the width actually filled after rounding, used to pick how much of the
        // picture to show.
        float share = (float) fillWidth / width;
        TextureAtlasSprite sprite = this.foreground.getSprite();
        if (this.direction == Direction.RIGHT_TO_LEFT) {
            // The fill starts at x + width - fillWidth, so it grows from the right edge: 30 px of
            // a 100 px bar begins 70 px in; its u range starts at getU0(share).
            renderer.render(this.foreground, poseStack, x + width - fillWidth, y, z + 1, fillWidth, height,
                    this.foreground.getU0(share), sprite.m_118410_(), sprite.m_118411_(), sprite.m_118412_());
        } else {
            // The fill starts at the left edge, and its u range ends at getU1(share).
            renderer.render(this.foreground, poseStack, x, y, z + 1, fillWidth, height,
                    sprite.m_118409_(), this.foreground.getU1(share), sprite.m_118411_(), sprite.m_118412_());
        }
    }

    /**
     * The side the fill grows from; any value other than RIGHT_TO_LEFT fills from the left.
     */
    public enum Direction {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

}
