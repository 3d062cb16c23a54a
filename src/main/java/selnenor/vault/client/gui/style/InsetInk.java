package selnenor.vault.client.gui.style;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Text and overlay colours readable on the active {@link InsetPanel}'s fill under the active
 * {@link GuiStyle}. Cached until the inset or the style changes.
 */
public final class InsetInk {

	private static final int WHITE = 0xFFFFFF;
	private static final int BLACK = 0x000000;

	// Base colours, recoloured by readable() where the fill needs it
	private static final int HOVER_YELLOW = 0xFFFF55;
	// @formatter:off
	private static final int NAME_GREY = 0xAAAAAA;
	private static final int CAPPED_RED = 0xE35454;
	// @formatter:on

	private static final int PICKED_YELLOW = 0xFFFF55;
	private static final int STAR_FLASH = 0xFFFFA0;

	// How far dimmed ink is mixed toward the fill
	private static final float DIM_TOWARD_FILL = 0.67f;
	// Saturation cap for a palette's inset tint
	private static final float MAXIMUM_TINT_SATURATION = 0.3f;

	// Row overlay alphas, dark and light insets
	private static final float DARK_ROW_HOVER_ALPHA = 0.14f;
	private static final float LIGHT_ROW_HOVER_ALPHA = 0.12f;
	private static final float DARK_ROW_SHARE_ALPHA = 0.08f;
	private static final float LIGHT_ROW_SHARE_ALPHA = 0.07f;

	// Star flash alphas, dark and light insets
	private static final float DARK_STAR_FLASH_ALPHA = 0.22f;
	private static final float LIGHT_STAR_FLASH_ALPHA = 0.55f;

	// Separator rule alphas, dark and light insets
	private static final float DARK_RULE_ALPHA = 0.5f;
	private static final float LIGHT_RULE_ALPHA = 0.6f;

	/**
	 * Replaced by current() whenever the panel or the style differs. The readable() cache lives
	 * only as long as one pair.
	 */
	private static InsetInk active = new InsetInk(InsetPanel.BLACK, GuiStyle.NORMAL);

	private final InsetPanel panel;
	private final GuiStyle style;
	private final int fill;
	private final boolean light;
	private final boolean recolours;

	/** {@link #readable} results, keyed by the colour's RGB. */
	private final Map<Integer, Integer> readableByColour = new HashMap<>();

	//region Derived colour (cached to the active theme and inset)
	private final int header;
	private final int headerHover;
	private final int name;
	private final int zero;
	//endregion

	private InsetInk(InsetPanel panel, GuiStyle style) {
		this.panel = panel;
		this.style = style;
		this.fill = fillFor(panel, style);
		this.light = ColorUtil.isLightBackground(this.fill);
		// Only a fill of exactly 0x000000 leaves colours as they are. Every other fill runs them
		// through readable().
		this.recolours = this.fill != BLACK;

		this.header = this.readable(WHITE);
		this.headerHover = this.readable(HOVER_YELLOW);
		this.name = this.readable(NAME_GREY);
		// Dimmed ink is the header colour mixed toward the fill by DIM_TOWARD_FILL.
		this.zero = ColorUtil.mixRgb(this.header, this.fill, DIM_TOWARD_FILL);
	}

	/** The ink for the active inset panel and style, rebuilt when either changes. */
	public static InsetInk current() {
		InsetPanel panel = ModOptions.INSET_PANEL.getValue();
		GuiStyle style = GuiStyleTextures.activeStyle();
		// Compared by identity, so each panel and style pair builds one ink.
		if (active.panel != panel || active.style != style) {
			active = new InsetInk(panel, style);
		}

		return active;
	}

	/**
	 * The inset's fill: the panel's own, or the palette's inset tint at the panel's lightness with
	 * its saturation capped.
	 */
	public static int fillFor(InsetPanel panel, GuiStyle style) {
		int fill = panel.getFillRgb();
		GuiStylePalette palette = style.getPalette();
		if (palette == null || !palette.hasInsetTint()) {
			return fill;
		}

		float[] tint = ColorUtil.rgbToHsl(palette.insetTint());
		// Hue and saturation come from the tint, lightness from the panel's fill, so a light panel
		// stays light. For example a tint saturation of 0.8 is capped to 0.3.
		return ColorUtil.hslToRgb(tint[0], Math.min(tint[1], MAXIMUM_TINT_SATURATION), ColorUtil.rgbToHsl(fill)[2]);
	}

	/** Draws an inset with a black fill, whatever the inset panel. */
	public static void drawAlwaysBlack(OptionsCanvas canvas, float x, float y, float width, float height) {
		// Grey rim, then the fill inside its 1px border
		canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, x, y, width, height);
		// Inset 1px on each side to sit inside the rim, so both sizes shrink by 2. Fill colour 0
		// is black.
		canvas.fill(x + 1, y + 1, width - 2, height - 2, 0);
	}

	/** Draws the backdrop of a board: black on a light inset, the active inset otherwise. */
	public static void drawBoardBackdrop(OptionsCanvas canvas, float x, float y, float width, float height) {
		InsetInk ink = InsetInk.current();
		// On a light inset the board sits on black instead.
		if (ink.light()) {
			InsetInk.drawAlwaysBlack(canvas, x, y, width, height);
		} else {
			canvas.nineSlice(ink.inset(), x, y, width, height);
		}
	}

	//region Inset surface
	/** The inset texture. */
	public NineSlice.TextureRegion inset() {
		return ScreenTextures.INSET_BLACK_BACKGROUND;
	}

	/** The inset's fill colour. */
	public int fill() {
		return this.fill;
	}

	/** Whether the fill counts as a light background. */
	public boolean light() {
		return this.light;
	}

	/** Whether {@link #readable} changes any colour, that is whether the fill is not black. */
	public boolean recolours() {
		return this.recolours;
	}
	//endregion

	/** A colour readable on this inset, recoloured to 4.5 contrast when needed. Cached per colour. */
	public int readable(int rgb) {
		if (!this.recolours) {
			return rgb;
		}

		// The key drops the top byte, so colours differing only there share one entry. 4.5 is the
		// target contrast ratio against the fill.
		return this.readableByColour.computeIfAbsent(rgb & WHITE, colour -> ColorUtil.readableOn(colour, this.fill, 4.5d));
	}

	/** Heading colour. */
	public int header() {
		return this.header;
	}

	/** Dimmed ink, the same as {@link #zero}. */
	public int quiet() {
		return this.zero;
	}

	/** Ink mixed toward the fill, for rows with nothing to show. */
	public int zero() {
		return this.zero;
	}

	//region Interaction
	/** Heading colour while hovered. */
	public int headerHover() {
		return this.headerHover;
	}

	/** Separator rules. */
	public int rule() {
		return this.header;
	}

	public float ruleAlpha() {
		return this.light ? LIGHT_RULE_ALPHA : DARK_RULE_ALPHA;
	}

	/** A row's name. */
	public int name() {
		return this.name;
	}
	//endregion

	//region Rows
	public int totalBesideShare() {
		return this.name;
	}

	/** The row hover overlay colour: black on a light inset, white on a dark one. */
	public int hoverRgb() {
		return this.light ? BLACK : WHITE;
	}

	public float rowHoverAlpha() {
		return this.light ? LIGHT_ROW_HOVER_ALPHA : DARK_ROW_HOVER_ALPHA;
	}

	public float rowShareAlpha() {
		return this.light ? LIGHT_ROW_SHARE_ALPHA : DARK_ROW_SHARE_ALPHA;
	}

	public int starFlash() {
		// On a dark inset the flash keeps its base colour.
		return this.light ? this.readable(STAR_FLASH) : STAR_FLASH;
	}

	public float starFlashAlpha() {
		return this.light ? LIGHT_STAR_FLASH_ALPHA : DARK_STAR_FLASH_ALPHA;
	}

	/** Whether text gets a drop shadow: only on a dark inset. */
	public boolean shadow() {
		return !this.light;
	}
	//endregion

	//region Values & labels
	public int capped() {
		return this.readable(CAPPED_RED);
	}

	public int picked() {
		return this.readable(PICKED_YELLOW);
	}

	/** A value's ink: dimmed when zero, the capped colour when capped, otherwise the row's tinted colour. */
	public int valueColor(StatListRow row) {
		if (row.isZero()) {
			return this.zero;
		}
		if (row.isCapped()) {
			return this.capped();
		}

		return this.tint(row.getValueColor(), row.isColouredStat());
	}

	// Coloured stats show in the header colour when gear tooltip colours are off, and so does white
	public int tint(int color, boolean colouredStat) {
		// && binds tighter than ||, so this reads (coloured stat with gear tooltip colours off) or
		// white.
		boolean plain = colouredStat && !ModOptions.GEAR_TOOLTIP_COLOURS.getValue() || (color & WHITE) == WHITE;
		return plain ? this.header : this.readable(color);
	}

	/** A label's ink: dimmed for zero or quiet rows, the name colour when the row has none (negative), otherwise tinted. */
	public int labelColor(StatListRow row) {
		if (row.isZero() || row.isQuiet()) {
			return this.zero;
		}
		// A negative label colour means the row has none of its own.
		if (row.getLabelColor() < 0) {
			return this.name;
		}

		return this.tint(row.getLabelColor(), false);
	}
	//endregion
}
