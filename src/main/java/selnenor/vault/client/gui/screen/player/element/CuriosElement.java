/*
 * Draws the curios panel and turns scrollbar input into a position from 0 to 1 that it hands to
 * the scrollTo callback. The layout sizes the panel from its columns and visible rows and places
 * it to the left of the gui, at the anchor's bottom. A left press in the scrollbar column starts a
 * drag, dragging moves the handle, and a release ends the drag. The mouse wheel steps the
 * position, and the handle is drawn from the stored scroll value.
 */
package selnenor.vault.client.gui.screen.player.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.container.VaultCuriosPanel;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * The curios panel left of the statistics window: a window background behind the curio slots,
 * one 18 pixel cell per slot, and a scrollbar when there are more rows than fit. Scrolling or
 * dragging the handle moves the panel's rows through the given scroll callback (0 = top, 1 =
 * bottom).
 */
public class CuriosElement extends AbstractSpatialElement<CuriosElement> implements IRenderedElement, IGuiEventElement {
    private static final int PADDING = 7;
    /**
     * Cells share the panel's row height, so the drawn slot backgrounds line up with the panel's
     * slot rows.
     */
    private static final int CELL = VaultCuriosPanel.ROW_HEIGHT;
    private static final int SCROLLBAR_WIDTH = 8;
    private static final int HANDLE_HEIGHT = 15;

    private final Supplier<ISpatial> anchor;
    private final boolean canScroll;
    private final int visibleRows;
    private final int columns;
    private final Consumer<Float> scrollTo;
    private boolean visible = true;
    private float scroll;
    private boolean dragging;

    public CuriosElement(Supplier<ISpatial> anchor, boolean canScroll, int visibleRows, int columns, Consumer<Float> scrollTo) {
        super(Spatials.zero());
        this.anchor = anchor;
        this.canScroll = canScroll;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.scrollTo = scrollTo;
        // The panel hangs off the window's left edge, level with the top of the tab content.
        this.layout((screen, gui, parent, world) -> {
            // Example: 2 columns with scrolling give 14 + 36 + 10 = 60 pixels wide, and 3 rows
            // give 14 + 54 = 68 high. The panel then starts 57 pixels left of the gui, overlapping
            // it by 3.
            int width = PADDING * 2 + this.columns * CELL + (this.canScroll ? SCROLLBAR_WIDTH + 2 : 0);
            int height = PADDING * 2 + this.visibleRows * CELL;
            ISpatial content = this.anchor.get();
            world.positionXYZ(gui.x() - width + 3, content.bottom(), -10).size(width, height);
        });
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private int trackX() {
        // The track sits 2 pixels right of the last column of cells.
        return this.worldSpatial.x() + PADDING + this.columns * CELL + 2;
    }

    private int trackY() {
        return this.worldSpatial.y() + PADDING;
    }

    private int trackHeight() {
        return this.visibleRows * CELL;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        renderer.render(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, poseStack, this.worldSpatial);
        int z = this.worldSpatial.z() + 1;
        for (int row = 0; row < this.visibleRows; row++) {
            for (int column = 0; column < this.columns; column++) {
                renderer.render(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, poseStack,
                        this.worldSpatial.x() + PADDING + column * CELL, this.worldSpatial.y() + PADDING + row * CELL, z);
            }
        }
        if (this.canScroll) {
            // Example: a 54 pixel track and a 15 pixel handle leave a 39 pixel range, so scroll
            // 0.5 puts the handle round(19.5) = 20 pixels below the track top.
            int handleY = this.trackY() + Math.round(this.scroll * (this.trackHeight() - HANDLE_HEIGHT));
            renderer.render(ScreenTextures.SCROLLBAR_HANDLE_SLIM, poseStack, this.trackX(), handleY, z + 1);
        }
    }

    private void setScroll(float scroll) {
        // Values are clamped before the callback runs, so it only ever receives 0 to 1, and it
        // runs even when the value does not change.
        this.scroll = Math.max(0.0F, Math.min(1.0F, scroll));
        this.scrollTo.accept(this.scroll);
    }

    private void scrollToMouse(double mouseY) {
        // The floor of 1 avoids dividing by zero or a negative number when the track is no taller
        // than the handle.
        float range = Math.max(1, this.trackHeight() - HANDLE_HEIGHT);
        // Centres the handle on the pointer: a mouse 7.5 pixels below the track top gives 0.
        this.setScroll((float) ((mouseY - this.trackY() - HANDLE_HEIGHT / 2.0) / range));
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button counts, and only within the 8 pixel scrollbar column; the vertical
        // position is not checked here.
        if (!this.canScroll || button != 0 || mouseX < this.trackX() || mouseX >= this.trackX() + SCROLLBAR_WIDTH) {
            return false;
        }
        this.dragging = true;
        this.scrollToMouse(mouseY);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        boolean wasDragging = this.dragging;
        this.dragging = false;
        // Returns true only when a drag was under way, so releases elsewhere are left to other
        // elements.
        return wasDragging;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A drag only moves the handle after a press that started on the track.
        if (!this.dragging) {
            return false;
        }
        this.scrollToMouse(mouseY);
        return true;
    }

    @Override
    public boolean onMouseScrolled(double mouseX, double mouseY, double delta) {
        if (!this.canScroll) {
            return false;
        }
        // One notch moves one row.
        int rows = Math.max(1, Math.round(this.visibleRows));
        // Each unit of delta moves 1 / visibleRows of the range; with 3 rows one upward notch
        // takes 0.5 to about 0.17.
        this.setScroll(this.scroll - (float) delta / rows);
        return true;
    }
}
