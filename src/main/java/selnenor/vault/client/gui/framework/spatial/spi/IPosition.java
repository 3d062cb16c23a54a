package selnenor.vault.client.gui.framework.spatial.spi;

/**
 * A point on screen: x and y in GUI pixels, z the draw depth.
 */
public interface IPosition {

    int x();

    int y();

    int z();

}
