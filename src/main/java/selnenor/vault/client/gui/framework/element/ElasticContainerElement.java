package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.gui.framework.element.spi.ILayoutElement;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

/**
 * A container that stretches to hold its children: after they are laid out, its world spatial
 * grows to the furthest child edge on every side (it never shrinks below the box it was given).
 */
public class ElasticContainerElement<E extends ElasticContainerElement<E>> extends ContainerElement<E> {

    public ElasticContainerElement(ISpatial spatial) {
        super(spatial);
    }

    @Override
    public void onLayout(ISize screen, ISpatial gui, ISpatial parent) {
        super.onLayout(screen, gui, parent);
        int left = this.worldSpatial.x();
        int top = this.worldSpatial.y();
        int right = this.worldSpatial.right();
        int bottom = this.worldSpatial.bottom();
        for (ILayoutElement<?> element : this.elementStore.getLayoutElementList()) {
            left = Math.min(left, element.getWorldSpatial().x());
            top = Math.min(top, element.getWorldSpatial().y());
            right = Math.max(right, element.getWorldSpatial().right());
            bottom = Math.max(bottom, element.getWorldSpatial().bottom());
        }
        this.worldSpatial.positionXY(left, top).size(right - left, bottom - top);
    }

}
