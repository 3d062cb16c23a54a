/*
 * Named 24-bit RGB colors with no alpha byte: passed as-is where packed ARGB is read, as
 * BlockEdgeLines does, the top byte is 0 and the color gets zero alpha unless the caller adds one.
 */
package selnenor.vault.client.render;

/**
 * Colors chosen to stay distinguishable under color blindness.
 */
public final class ColorBlindPalette {
	public static final int GRAY         = 0x808080;
	public static final int SKY_BLUE     = 0x56B4E9;
	public static final int CLEAR_YELLOW = 0xFFD700;
	public static final int YELLOW       = 0xF0E442;
	public static final int ORANGE       = 0xE69F00;
	public static final int VERMILLION   = 0xD55E00;
	public static final int REDDISH_PURPLE = 0xCC79A7;
	public static final int BLUE         = 0x0072B2;
	public static final int BLUISH_GREEN = 0x009E73;
	public static final int GREEN        = 0x00FF00;
	public static final int HOT_PINK     = 0xFF69B4;
	public static final int PURPLE       = 0x9B51FF;

	private ColorBlindPalette() {}
}
