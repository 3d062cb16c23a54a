/*
 * Three outline thicknesses; next() steps through them in order and wraps from THICK back to THIN.
 */
package selnenor.vault.client.render.hunter;

public enum HunterOutlineThickness {

	THIN,
	NORMAL,
	THICK;

	public HunterOutlineThickness next() {
		HunterOutlineThickness[] options = values();
		return options[(this.ordinal() + 1) % options.length];
	}

}
