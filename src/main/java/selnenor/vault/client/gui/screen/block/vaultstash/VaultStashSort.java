package selnenor.vault.client.gui.screen.block.vaultstash;

/**
 * The center pane's sort modes, cycled in order.
 */
public enum VaultStashSort {
	/** Catalogue order. */
	CATEGORY("Category"),
	/** Highest balance first. */
	MOST_FIRST("Most first"),
	/** Alphabetical by display name. */
	NAME("Name");

	private final String displayName;

	VaultStashSort(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	/** The next sort mode, wrapping around. */
	public VaultStashSort next() {
		VaultStashSort[] sorts = values();
		// Wraps by modulo: NAME (ordinal 2) gives (2 + 1) % 3 = 0, CATEGORY. The constant order
		// sets the cycle.
		return sorts[(this.ordinal() + 1) % sorts.length];
	}
}
