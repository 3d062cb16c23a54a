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
 * One atlas picture, drawn over the element's rectangle. Given only a position, the element takes
 * the picture's own size.
 */
public class TextureAtlasElement<E extends TextureAtlasElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    protected TextureAtlasRegion textureAtlasRegion;
    protected boolean visible;

    public TextureAtlasElement(IPosition position, TextureAtlasRegion textureAtlasRegion) {
        this(position, textureAtlasRegion.size(), textureAtlasRegion);
    }

    public TextureAtlasElement(IPosition position, ISize size, TextureAtlasRegion textureAtlasRegion) {
        super(Spatials.positionXYZ(position).size(size));
        this.textureAtlasRegion = textureAtlasRegion;
        this.visible = true;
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
        if (this.textureAtlasRegion != null) {
            renderer.render(this.textureAtlasRegion, poseStack, this.worldSpatial);
        }
    }

}
