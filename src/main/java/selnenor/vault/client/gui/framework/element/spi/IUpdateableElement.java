package selnenor.vault.client.gui.framework.element.spi;

/**
 * User interface element that can receive updates through {@link #onUpdate()}.
 */
public interface IUpdateableElement extends IElement {

    /**
     * Nothing in this interface decides when or how often this runs.
     */
    void onUpdate();

}
