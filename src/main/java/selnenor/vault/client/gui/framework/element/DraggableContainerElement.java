/*
 * A container that the user can move by dragging a strip along its top edge. A left-click inside
 * that strip starts a drag and records where the pointer grabbed it. Later drag events move the
 * element's world position, and any release ends the drag.
 */
package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

public class DraggableContainerElement<E extends DraggableContainerElement<E>> extends ContainerElement<E> implements IGuiEventElement {

    /**
     * Height in pixels of the top strip that accepts a drag; clicks below it go to the children.
     */
    private final int headerHeight;
    private boolean dragging = false;
    private int dragOffsetX;
    private int dragOffsetY;

    public DraggableContainerElement(ISpatial spatial, int headerHeight) {
        super(Spatials.copy(spatial));
        this.headerHeight = headerHeight;
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
        // Only the left button, inside the bounds and above y() + headerHeight, starts a drag; the
        // click is then consumed and children never see it.
        if (buttonIndex == 0 && contains(mouseX, mouseY) && mouseY < y() + headerHeight) {
            this.dragging = true;
            // Keeping the grab offset makes the point under the pointer stay fixed: grabbed at
            // (15, 4) from the corner, a drag to (215, 104) puts the corner at (200, 100).
            this.dragOffsetX = (int)mouseX - this.x();
            this.dragOffsetY = (int)mouseY - this.y();
            return true;
        }
        return super.onMouseClicked(mouseX, mouseY, buttonIndex);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int buttonIndex, double dragX, double dragY) {
        if (dragging) {
            int newX = (int)mouseX - dragOffsetX;
            int newY = (int)mouseY - dragOffsetY;

            this.worldSpatial.positionXY(newX, newY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, buttonIndex, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int buttonIndex) {
        // Cleared on every release, whatever the button, before the release is passed on.
        dragging = false;
        return super.m_6348_(mouseX, mouseY, buttonIndex);
    }
}
