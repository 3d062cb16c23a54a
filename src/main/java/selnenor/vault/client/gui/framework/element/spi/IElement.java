package selnenor.vault.client.gui.framework.element.spi;

/**
 * Anything placed on a screen or overlay. Disabled elements take no input.
 */
public interface IElement {

    boolean isEnabled();

    void setEnabled(boolean enabled);

}
