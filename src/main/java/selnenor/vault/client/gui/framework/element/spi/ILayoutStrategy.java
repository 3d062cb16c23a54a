package selnenor.vault.client.gui.framework.element.spi;

import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

/**
 * Places an element at layout time. It receives the screen size, the screen's GUI rectangle, the
 * parent's rectangle and the element's world spatial, which starts as a copy of the element's own
 * local spatial, and moves or resizes that world spatial in place.
 */
@FunctionalInterface
public interface ILayoutStrategy {

    /**
     * Leaves the world spatial as it is.
     */
    ILayoutStrategy NONE = (screen, gui, parent, world) -> {};

    void onLayout(ISize screen, ISpatial gui, ISpatial parent, IMutableSpatial world);

}
