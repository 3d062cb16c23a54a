package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import org.jetbrains.annotations.NotNull;

/**
 * A nine-sliced picture stretched over the element's rectangle (panels, insets, frames).
 */
public class NineSliceElement<E extends NineSliceElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

    protected NineSlice.TextureRegion textureRegion;
    protected boolean visible;

    public NineSliceElement(ISpatial spatial, NineSlice.TextureRegion textureRegion) {
        super(spatial);
        this.textureRegion = textureRegion;
        this.visible = true;
    }

    /**
     * Changes the width the element is laid out with, and its width now.
     */
    @SuppressWarnings("unchecked")
    public E setWidth(int width) {
        this.spatial.width(width);
        this.worldSpatial.width(width);
        return (E) this;
    }

    /**
     * Changes the x the element is laid out at (before its layout strategy moves it); the screen
     * lays out again to apply it.
     */
    @SuppressWarnings("unchecked")
    public E setX(int x) {
        this.spatial.positionX(x);
        ScreenLayout.requestLayout();
        return (E) this;
    }

    public NineSlice.TextureRegion getTexture() {
        return this.textureRegion;
    }

    public void setTexture(NineSlice.TextureRegion textureRegion) {
        this.textureRegion = textureRegion;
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
        if (this.textureRegion != null) {
            renderer.render(this.textureRegion, poseStack, this.worldSpatial);
        }
    }

}
