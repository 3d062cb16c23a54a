/*
 * Exposes whether a text input element currently has focus.
 */
package selnenor.vault.client.gui.framework.element.spi;

public interface ITextInputElement {

    boolean isFocused();

}
