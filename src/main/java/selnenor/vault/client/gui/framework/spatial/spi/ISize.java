package selnenor.vault.client.gui.framework.spatial.spi;

/**
 * A width and height in GUI pixels.
 */
public interface ISize {

    int width();

    int height();

}
