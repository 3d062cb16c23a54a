package selnenor.vault.client.gui.framework.element.spi;

/**
 * Runnable that needs to know what mouse button was pressed.
 */
public interface MouseButtonAwareRunnable extends Runnable {

    /**
     * Sets the mouse button that was used to trigger the action.
     */
    void setMouseButton(int mouseButton);

}
