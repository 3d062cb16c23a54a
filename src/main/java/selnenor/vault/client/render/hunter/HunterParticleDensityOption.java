/*
 * Particle density choices, each pairing a stored name with a density factor; next() cycles
 * through them and fromString maps a stored name back to its constant.
 */
package selnenor.vault.client.render.hunter;

public enum HunterParticleDensityOption {

	NORMAL("normal", 1.0),
	HALF("reduced", 0.50),
	QUARTER("quarter", 0.25);

	private final String serializedName;
	private final double density;

	HunterParticleDensityOption(String serializedName, double density) {
		this.serializedName = serializedName;
		this.density = density;
	}

	public String getSerializedName() {
		return this.serializedName;
	}

	public double getDensity() {
		return this.density;
	}

	public HunterParticleDensityOption next() {
		HunterParticleDensityOption[] options = values();
		return options[(this.ordinal() + 1) % options.length];
	}

	public static HunterParticleDensityOption fromString(String serializedName) {
		for (HunterParticleDensityOption value : HunterParticleDensityOption.values()) {
			if (value.getSerializedName().equals(serializedName))
				return value;
		}
		// Unknown names, including null, fall back to NORMAL, and HALF is found only by "reduced",
		// never by its constant name.
		return NORMAL;
	}

}
