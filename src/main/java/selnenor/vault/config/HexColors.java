package selnenor.vault.config;

/**
 * Parses config colours stored as {@code "#RRGGBB"} strings into their {@code int} value. Each caller
 * passes its own {@code configName} so the error message names the offending config.
 */
public final class HexColors {

	private static final int HEX_LENGTH = 7; // "#" plus six hex digits.
	private static final int HEX_RADIX = 16;

	private HexColors() {
	}

	/** Parses a {@code "#RRGGBB"} string into its {@code int} colour, or throws naming {@code configName}. */
	public static int parse(String configName, String color) {
		if (color == null || !color.startsWith("#") || color.length() != HEX_LENGTH) {
			throw new IllegalStateException(configName + ": colours are #RRGGBB, got " + color);
		}

		// Six hex digits fit in 24 bits, so the result is never negative. Non-hex digits make
		// parseInt throw NumberFormatException instead.
		return Integer.parseInt(color.substring(1), HEX_RADIX);
	}
}
