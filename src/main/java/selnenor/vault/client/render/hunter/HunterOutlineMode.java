/*
 * Three outline styles; next() steps through them and wraps from CUBE_SMALL back to DETAILED.
 */
package selnenor.vault.client.render.hunter;

public enum HunterOutlineMode {

	DETAILED,
	CUBE,
	CUBE_SMALL;

	public HunterOutlineMode next() {
		HunterOutlineMode[] options = values();
		return options[(this.ordinal() + 1) % options.length];
	}

}
