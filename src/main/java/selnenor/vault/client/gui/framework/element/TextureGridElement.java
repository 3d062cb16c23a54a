/*
 * Draws a fixed grid of texture atlas regions, either one region repeated or a list laid out row
 * by row and left to right, with separate horizontal and vertical gaps. The element's size is
 * computed once in the constructor from the first region's width and height. render places each
 * region relative to the element's world position and stops early when the list runs out.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TextureGridElement<E extends TextureGridElement<E>>
        extends AbstractSpatialElement<E>
        implements IRenderedElement {

    private final List<TextureAtlasRegion> textures;
    private final int columns;
    private final int rows;
    private final int gapX;
    private final int gapY;

    private boolean visible;

    public TextureGridElement(TextureAtlasRegion texture, int columns, int rows, int gap) {
        this(IPosition.ZERO, texture, columns, rows, gap);
    }

    public TextureGridElement(IPosition position, TextureAtlasRegion texture, int columns, int rows, int gap) {
        // nCopies fills every cell with the same region, so here the list length always equals
        // columns * rows.
        this(position, Collections.nCopies(columns * rows, texture), columns, rows, gap, gap);
    }

    public TextureGridElement(IPosition position, List<TextureAtlasRegion> textures, int columns, int rows, int gapX, int gapY ) {
        // Size comes only from the first region, so the list must be non-empty, because
        // textures.get(0) throws otherwise.
        super(Spatials.positionXYZ(position)
                .size(calculateWidth(textures.get(0).width(), columns, gapX),
                calculateHeight(textures.get(0).height(), rows, gapY)));

        this.textures = textures;
        this.columns = columns;
        this.rows = rows;
        this.gapX = gapX;
        this.gapY = gapY;

        this.setVisible(true);
    }

    /**
     * Counts the cells plus the gaps between them, with none at the outer edges: 3 columns of 16
     * pixels with gap 2 give 48 + 4 = 52.
     */
    private static int calculateWidth(int texWidth, int columns, int gapX) {
        return (columns * texWidth) + ((columns - 1) * gapX);
    }

    private static int calculateHeight(int texHeight, int rows, int gapY) {
        return (rows * texHeight) + ((rows - 1) * gapY);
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
        int index = 0;

        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                // A list shorter than columns * rows leaves the remaining cells empty, and entries
                // beyond the grid are never drawn.
                if (index >= this.textures.size()) {
                    return;
                }

                TextureAtlasRegion region = this.textures.get(index++);
                // Offsets use each region's own size, which matches the precomputed bounds only
                // when every region has the first one's size.
                int x = this.worldSpatial.x() + (col * (region.width() + this.gapX));
                int y = this.worldSpatial.y() + (row * (region.height() + this.gapY));

                renderer.render(region, poseStack, x, y, this.worldSpatial.z());
            }
        }
    }
}
