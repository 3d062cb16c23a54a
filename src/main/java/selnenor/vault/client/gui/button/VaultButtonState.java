/*
 * Collapses a button's disabled, pressed and hovered flags into one drawing state, checked in that
 * order of priority.
 */
package selnenor.vault.client.gui.button;

public enum VaultButtonState {
	NORMAL, HOVER, PRESSED, DISABLED;
	
	public static VaultButtonState of(boolean disabled, boolean hovered, boolean pressed) {
		if(disabled) {
			return DISABLED;
		}
		if(pressed) {
			return PRESSED;
		}
		return hovered ? HOVER : NORMAL;
	}
}
