package selnenor.vault.client.render;

/**
 * Direction for dropdown expansion: RIGHT or LEFT.
 * Dropdowns can expand either to the right of the button or to the left.
 */
public enum DropdownDirection {
	RIGHT,  // Expand to the right of the button
	LEFT    // Expand to the left of the button
}
