package selnenor.vault.client.gui.framework.element.spi;

import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

/**
 * An element whose world spatial is recomputed from its layout strategy at each layout pass.
 */
public interface ILayoutElement<E extends ILayoutElement<E>> extends ISpatialElement {

    E layout(ILayoutStrategy layoutStrategy);

    void onLayout(ISize screen, ISpatial gui, ISpatial parent);

}
