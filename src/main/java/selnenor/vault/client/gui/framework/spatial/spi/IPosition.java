package selnenor.vault.client.gui.framework.spatial.spi;

/**
 * A point on screen: x and y in GUI pixels, z the draw depth.
 */
public interface IPosition {

    /**
     * The origin, at depth 0.
     */
    IPosition ZERO = new IPosition() {
        @Override
        public int x() {
            return 0;
        }

        @Override
        public int y() {
            return 0;
        }

        @Override
        public int z() {
            return 0;
        }
    };

    int x();

    int y();

    int z();

}
