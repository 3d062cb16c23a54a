package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;

import org.jetbrains.annotations.NotNull;

/**
 * One atlas picture, drawn over the element's rectangle. Given only a position (or nothing, for
 * the origin), the element takes the picture's own size.
 */
public class TextureAtlasElement<E extends TextureAtlasElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    protected TextureAtlasRegion textureAtlasRegion;
    protected boolean visible;
    /**
     * When set, the picture is drawn at its own size times these factors, from the element's
     * top left, instead of over the element's rectangle.
     */
    protected boolean scaled;
    protected float scaleX = 1.0F;
    protected float scaleY = 1.0F;

    public TextureAtlasElement(TextureAtlasRegion textureAtlasRegion) {
        this(IPosition.ZERO, textureAtlasRegion);
    }

    public TextureAtlasElement(IPosition position, TextureAtlasRegion textureAtlasRegion) {
        this(position, textureAtlasRegion.size(), textureAtlasRegion);
    }

    public TextureAtlasElement(IPosition position, ISize size, TextureAtlasRegion textureAtlasRegion) {
        super(Spatials.positionXYZ(position).size(size));
        this.textureAtlasRegion = textureAtlasRegion;
        this.visible = true;
    }

    /**
     * Draws the picture at its own size times the factors, from the element's top left, instead
     * of stretched over the element.
     */
    @SuppressWarnings("unchecked")
    public E scale(float scaleX, float scaleY) {
        this.scaled = true;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        return (E) this;
    }

    public TextureAtlasRegion getTexture() {
        return this.textureAtlasRegion;
    }

    public void setTexture(TextureAtlasRegion textureAtlasRegion) {
        this.textureAtlasRegion = textureAtlasRegion;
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
        if (this.textureAtlasRegion == null) {
            return;
        }
        if (this.scaled) {
            renderer.render(this.textureAtlasRegion, poseStack, this.worldSpatial.x(), this.worldSpatial.y(), this.worldSpatial.z(),
                    Math.round(this.textureAtlasRegion.width() * this.scaleX), Math.round(this.textureAtlasRegion.height() * this.scaleY));
        } else {
            renderer.render(this.textureAtlasRegion, poseStack, this.worldSpatial);
        }
    }

}
