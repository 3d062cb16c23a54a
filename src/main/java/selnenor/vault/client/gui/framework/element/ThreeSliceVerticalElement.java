/*
 * Stretches a ThreeSliceVertical texture region over the element's whole area. Each render hands
 * the region's blit the world x, y, z, width and height, and the region decides how to draw into
 * that box. Visibility is a plain flag that starts out true.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.ThreeSliceVertical;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import org.jetbrains.annotations.NotNull;

public class ThreeSliceVerticalElement<E extends ThreeSliceVerticalElement<E>>
        extends AbstractSpatialElement<E>
        implements IRenderedElement {

    protected final ThreeSliceVertical.TextureRegion textureRegion;
    protected boolean visible;

    public ThreeSliceVerticalElement(ISpatial spatial, ThreeSliceVertical.TextureRegion textureRegion) {
        super(spatial);

        this.textureRegion = textureRegion;
        this.setVisible(true);
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Width and height come from the spatial passed to the constructor, not from the texture.
        this.textureRegion.blit(poseStack, this.worldSpatial.x(), this.worldSpatial.y(), this.worldSpatial.z(), this.worldSpatial.width(), this.worldSpatial.height());
    }
}
