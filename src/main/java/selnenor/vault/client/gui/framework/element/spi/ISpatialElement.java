package selnenor.vault.client.gui.framework.element.spi;

import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

/**
 * An element with a rectangle on screen: its world spatial, in screen coordinates. Its position
 * and size read through to that spatial.
 */
public interface ISpatialElement extends IElement, ISpatial {

    ISpatial getWorldSpatial();

    @Override
    default int x() {
        return this.getWorldSpatial().x();
    }

    @Override
    default int y() {
        return this.getWorldSpatial().y();
    }

    @Override
    default int z() {
        return this.getWorldSpatial().z();
    }

    @Override
    default int width() {
        return this.getWorldSpatial().width();
    }

    @Override
    default int height() {
        return this.getWorldSpatial().height();
    }

}
