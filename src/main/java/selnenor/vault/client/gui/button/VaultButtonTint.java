/*
 * Named base colors for vault buttons, each stored as a 24-bit RGB value with no alpha byte.
 */
package selnenor.vault.client.gui.button;

public enum VaultButtonTint {
	NEUTRAL(0x8B8B8B),
	CONFIRM(0x669C35),
	TRIAL(0xFFAA00),
	GREED(0xD8952A),
	PRESTIGE(0xB44FD6),
	DANGER(0xC23F38),
	INFO(0x3B74C8);
	
	private final int rgb;
	
	VaultButtonTint(int rgb) {
		this.rgb = rgb;
	}
	
	public int rgb() {
		return this.rgb;
	}
}
