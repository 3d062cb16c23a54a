package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.element.spi.ILayoutElement;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

/**
 * A container that stretches to hold its children: after they are laid out, its world spatial
 * grows right and down to the furthest child edge (it never shrinks below the size it was given).
 */
public class ElasticContainerElement<E extends ElasticContainerElement<E>> extends ContainerElement<E> {

    public ElasticContainerElement(ISpatial spatial) {
        super(spatial);
    }

    @Override
    public void onLayout(ISize screen, ISpatial gui, ISpatial parent) {
        super.onLayout(screen, gui, parent);
        int right = this.worldSpatial.right();
        int bottom = this.worldSpatial.bottom();
        for (ILayoutElement<?> element : this.elementStore.getLayoutElementList()) {
            right = Math.max(right, element.getWorldSpatial().right());
            bottom = Math.max(bottom, element.getWorldSpatial().bottom());
        }
        this.worldSpatial.size(right - this.worldSpatial.x(), bottom - this.worldSpatial.y());
    }

}
