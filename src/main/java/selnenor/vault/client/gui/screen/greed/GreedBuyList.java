package selnenor.vault.client.gui.screen.greed;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * A fixed-height box of raise-button rows with a scrollbar when the rows overflow. Rows slide in staggered, and shake
 * when a locked one is clicked. A buyable row's action is gated behind a second confirming click
 * ({@link CanvasClickTwice}): the first click arms the row, the second performs it. Sections are separated either by
 * heading text or by faded rules.
 */
public final class GreedBuyList {

	public static final int TEXT_ON_ROW_RGB = 0x3B3326;         // second line of an open row
	public static final int TEXT_ON_ROW_DIM_RGB = 0x7C705A;     // second line of a row that isn't open
	public static final int TEXT_ON_LOCKED_RGB = 0xB3A68A;
	public static final int ARMED_LINE_RGB = 0x6B2E00;          // second line of an armed row
	public static final int RED_RGB = 0xFF5555;                 // mixed into unaffordable prices
	public static final int WHITE_RGB = 0xFFFFFF;
	public static final String CLICK_AGAIN = "Click again to buy";
	public static final String CLICK_AGAIN_TO_CRAFT = "Click again to craft";
	public static final String CLICK_AGAIN_TO_CRAFT_MANY = "Click again to craft, shift: as many as you can";
	private static final int SCROLLBAR_WIDTH = 7;
	private static final int HEADER_TEXT_RGB = 0x3F3F3F;
	private static final int DIVIDER_INSET = 4;         // each divider rule is inset from both sides
	private static final float DIVIDER_ALPHA = 0.5F;    // ...and drawn in the header colour at half strength
	private static final int HEADER_TEXT_X = 3;
	private static final int HEADER_TEXT_Y = 3;
	private static final int ROW_SLIDE_PIXELS = 10;
	private static final float UNAFFORDABLE_RED_SHARE = 0.85F;
	private static final int COIN_SIZE = 16;
	private static final ItemStack GREED_COIN = new ItemStack(ModItems.GREED_COIN);

	/** Everything one row needs to draw itself, evaluated per frame. */
	public interface Row {
		/** Stable id keying this row's hover, press and armed state. */
		String id();

		/** Unlocked and interactive. */
		boolean isOpen();

		/** Draws the row's contents into the given frame. */
		void drawContent(Frame frame);

		/** Performs the row's action; {@code buyMax} is whether shift was held. */
		void buy(boolean buyMax, Frame frame);

		/** Called when a locked row is clicked, after it starts shaking. */
		void refuseLocked(Frame frame);

		/** The row's tooltip, given whether the row is armed. */
		List<Component> tooltip(boolean armed);

		/** An item to show on hover, or null (the default) for none. */
		@Nullable
		default ItemStack tooltipStack() { return null; }

		/** Draws the row with the inset (pressed) button. */
		default boolean isPressedIn() { return false; }

		/** A row that acts on its first click, without arming. */
		default boolean confirmsOnFirstClick() { return false; }
	}

	/** The row's drawn rect, its hover and armed state, its hover lift and the frame time. */
	public record Frame(float x, float y, float width, float height, boolean hovered, boolean armed,
						float lift, long now) {}

	/** Rows under a heading; an empty heading draws none. */
	public record Section(String heading, List<? extends Row> rows) {}

	private final OptionsCanvas canvas;
	private final OptionsInput input;
	private final OptionsWidgets widgets;
	private final GreedScreenEffects effects;
	private final GreedHoverTooltips tooltips;
	private final String listId;
	private final OptionsScroll scroll = new OptionsScroll();
	private final int maxStaggeredRows;
	private final String clickAgainText;
	private boolean scrollbarOnlyWhenNeeded;
	private boolean singleClick;
	private boolean tooltipsLeftOfCursor;
	private final CanvasClickTwice clickTwice;
	private long enteredAtMs;

	/**
	 * Defaults the armed-state cue to CLICK_AGAIN.
	 */
	public GreedBuyList(OptionsCanvas canvas, OptionsInput input, GreedScreenEffects effects,
						GreedHoverTooltips tooltips, String listId, int maxStaggeredRows) {
		this(canvas, input, effects, tooltips, listId, maxStaggeredRows, CLICK_AGAIN);
	}

	/** As above, but with another armed-state cue. */
	public GreedBuyList(OptionsCanvas canvas, OptionsInput input, GreedScreenEffects effects,
						GreedHoverTooltips tooltips, String listId, int maxStaggeredRows, String clickAgainText) {
		this.clickAgainText = clickAgainText;
		this.canvas = canvas;
		this.input = input;
		this.widgets = new OptionsWidgets(canvas, input);
		this.effects = effects;
		this.tooltips = tooltips;
		this.listId = listId;
		this.maxStaggeredRows = maxStaggeredRows;
		// Armed state is keyed by listId, so two lists on one screen keep separate armed rows.
		this.clickTwice = new CanvasClickTwice(input, listId);
	}

	public void restartEnter(long now) {
		this.enteredAtMs = now;
	}

	public void resetScroll() {
		scroll.reset();
	}

	public boolean isArmed(String rowId) {
		return clickTwice.isArmed(rowId);
	}

	public String clickAgainText() {
		return clickAgainText;
	}

	/** No scrollbar (or its reserved lane) while everything fits. */
	public GreedBuyList scrollbarOnlyWhenNeeded() {
		this.scrollbarOnlyWhenNeeded = true;
		return this;
	}

	/** Put each row's tooltip to the left of the cursor. */
	public GreedBuyList tooltipsLeftOfCursor() {
		this.tooltipsLeftOfCursor = true;
		return this;
	}

	/** Act on the first click, without arming the row first. */
	public GreedBuyList singleClick() {
		this.singleClick = true;
		return this;
	}

	public void draw(float x, float y, float width, float height, List<? extends Row> rows,
					 int rowHeight, int rowGap) {
		drawSections(x, y, width, height, List.of(new Section("", rows)), rowHeight, rowGap, 0);
	}

	/**
	 * Sectioned rows: each section with a non-empty heading is preceded by {@code headerHeight} of room holding its
	 * heading text. A blank heading gets no gap.
	 */
	public void drawSections(float x, float y, float width, float height, List<Section> sections,
							 int rowHeight, int rowGap, int headerHeight) {
		drawSectionsWith(x, y, width, height, sections, rowHeight, rowGap, headerHeight, true);
	}

	/**
	 * Sectioned rows without headings: each section after the first opens with an inset faded rule at half alpha, in
	 * {@code dividerHeight} of room.
	 */
	public void drawDividedSections(float x, float y, float width, float height, List<Section> sections,
									int rowHeight, int rowGap, int dividerHeight) {
		drawSectionsWith(x, y, width, height, sections, rowHeight, rowGap, dividerHeight, false);
	}

	/** Shared body of the two flavours; {@code headings} decides heading text vs faded rules. */
	private void drawSectionsWith(float x, float y, float width, float height, List<Section> sections,
								  int rowHeight, int rowGap, int separatorHeight, boolean headings) {
		long now = input.now();
		// Runs every frame before any row is drawn, so rows read an armed state already settled
		// for this frame.
		clickTwice.disarmWhenLeft();
		canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, x, y, width, height);
		int step = rowHeight + rowGap;
		// Starts at 2 for the 1px border top and bottom, less one rowGap because the last row has
		// no gap after it. With 3 rows of 20 and a gap of 2 (step 22) this gives 66, which is 3
		// rows, 2 gaps and the border.
		float contentHeight = 2 - rowGap;
		for (int s = 0; s < sections.size(); s++) {
			Section section = sections.get(s);
			contentHeight += (hasSeparator(section, s, headings) ? separatorHeight : 0) + section.rows().size() * step;
		}
		// Zero when everything fits, never negative.
		float maxScroll = Math.max(0, contentHeight - height);
		this.scroll.update(maxScroll, input.deltaSeconds());
		// Each wheel notch scrolls two rows: with a step of 22, one notch moves 44px.
		input.hit(canvas, this.listId + ":list", x, y, width, height).scrollsList(direction -> this.scroll.scrollBy(direction * step * 2));
		// Always shown unless scrollbarOnlyWhenNeeded() was called; after that, only while content
		// overflows.
		boolean scrollbarShown = !this.scrollbarOnlyWhenNeeded || maxScroll > 0;
		// Rows lose the 1px border on each side, plus the scrollbar lane whenever the bar is
		// shown.
		float rowWidth = width - 2 - (scrollbarShown ? SCROLLBAR_WIDTH : 0);
		// Clips inside the border so rows scrolled part-way out don't paint over the frame.
		canvas.pushClip(x + 1, y + 1, width - 2, height - 2);
		// The eased scroll offset is rounded so rows and text land on whole pixels.
		float cursorY = y + 1 - Math.round(this.scroll.shown());
		int rowIndex = 0; // counted across all sections, so the staggered fade-in runs through the whole box
		for (int s = 0; s < sections.size(); s++) {
			Section section = sections.get(s);
			if (hasSeparator(section, s, headings)) {
				// Separators wholly outside the box are skipped but still advance the cursor, so
				// the layout doesn't depend on what is visible.
				if (cursorY + separatorHeight >= y && cursorY <= y + height) {
					if (headings) {
						canvas.text(section.heading(), x + HEADER_TEXT_X, cursorY + HEADER_TEXT_Y, HEADER_TEXT_RGB, false);
					} else {
						// Centres the rule in the separator room without its trailing gap. A
						// height of 8 and a gap of 2 put it at cursorY + 2.
						canvas.fadedRule(x + 1 + DIVIDER_INSET, cursorY + Math.round((separatorHeight - rowGap) / 2F) - 1,
								rowWidth - DIVIDER_INSET * 2, HEADER_TEXT_RGB, DIVIDER_ALPHA);
					}
				}
				cursorY += separatorHeight;
			}
			for (Row row : section.rows()) {
				// Off-screen rows are culled, but cursorY and rowIndex still advance, so positions
				// and the stagger don't change with scroll.
				if (cursorY + rowHeight >= y && cursorY <= y + height) {
					drawRow(row, rowIndex, x + 1, cursorY, rowWidth, rowHeight, now);
				}
				cursorY += step;
				rowIndex++;
			}
		}
		canvas.popClip();
		if (scrollbarShown) {
			this.widgets.slimScrollbar(this.listId + ":bar", x + width - SCROLLBAR_WIDTH, y + 1, height - 2, maxScroll, this.scroll);
		}
	}

	private static boolean hasSeparator(Section section, int sectionIndex, boolean headings) {
		// With headings, only a non-empty heading takes room. With dividers, every section but the
		// first does, whatever its heading.
		return headings ? !section.heading().isEmpty() : sectionIndex > 0;
	}

	private void drawRow(Row row, int index, float x, float y, float width, float height, long now) {
		String id = row.id();
		boolean open = row.isOpen();
		// A locked row is never hovered or armed.
		boolean hovered = open && this.input.isHovered(id);
		boolean armed = open && isArmed(id);
		// Each row waits 28ms per index, capped at maxStaggeredRows, then eases in over 210ms.
		// Index 3 starts 84ms after restartEnter and is done at 294ms. Rows past the cap all start
		// together.
		float enter = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_(
				(now - this.enteredAtMs - Math.min(index, this.maxStaggeredRows) * 28L) / 210F, 0, 1));
		// Slides in from 10px left while entering, plus any shake offset.
		float shownX = x + this.effects.shakeOffset(id, now) + Math.round((1 - enter) * -ROW_SLIDE_PIXELS);
		// A pressed, hovered row sinks by 1px.
		float shownY = y + ((hovered && this.input.isPressed(id)) ? 1 : 0);
		// Lift springs toward 1 while hovered and is rounded to whole pixels. It is keyed per list
		// and row.
		float lift = Math.round(this.input.spring(this.listId + ":lift:" + id, hovered ? 1 : 0, 22));

		// The whole row fades with its entry, and must be balanced by the popOpacity below.
		this.canvas.pushOpacity(enter);
		// Texture priority: locked, then pressed-in, then hovered, then plain.
		this.canvas.nineSlice(!open ? ScreenTextures.RAISE_ENCHANTING_TABLE_DISABLED_BUTTON
				: row.isPressedIn() ? ScreenTextures.RAISE_ENCHANTING_TABLE_INSET_BUTTON
				: hovered ? ScreenTextures.RAISE_ENCHANTING_TABLE_HOVER_BUTTON : ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON, shownX, shownY, width, height);
		Frame frame = new Frame(shownX, shownY, width, height, hovered, armed, lift, now);
		row.drawContent(frame);
		if (armed) {
			this.clickTwice.drawCorners(this.canvas, id, shownX + 1, shownY + 1, width - 2, height - 2);
		}
		this.canvas.popOpacity();

		// Clicks and tooltips use the row's unshifted box, keyed by the row's stable id.
		OptionsInput.Hit hit = this.input.hit(this.canvas, id, x, y, width, height).onClick(() -> click(row, frame)).tooltip(() -> row.tooltip(isArmed(id)));
		if (this.tooltipsLeftOfCursor) {
			hit.tooltipLeftOfCursor(0);
		}
		ItemStack tooltipStack = row.tooltipStack();
		if (tooltipStack != null) {
			this.tooltips.showItem(id, tooltipStack);
		}
	}

	private void click(Row row, Frame frame) {
		// A locked row shakes and is refused; it never buys or arms.
		if (!row.isOpen()) {
			this.effects.shake(row.id(), this.input.now());
			row.refuseLocked(frame);
		} else if (this.singleClick || row.confirmsOnFirstClick() || isArmed(row.id())) {
			row.buy(Screen.m_96638_(), frame);
		} else {
			// The first click only arms the row; the next click takes the branch above.
			this.clickTwice.arm(row.id());
		}
	}

	/**
	 * A price readout ending at {@code right}: the number, then the coin. The number pulses while the row is armed and
	 * turns red when unaffordable.
	 */
	public void drawPrice(int price, float right, float y, boolean affordable, boolean armed, long now) {
		drawPrice(price, GREED_COIN, right, y, affordable, armed, now);
	}

	public void drawPrice(int price, ItemStack icon, float right, float y, boolean affordable, boolean armed, long now) {
		// Unaffordable overrides armed: 85% of the way from white to red, with no pulse.
		int rgb = !affordable ? ColorUtil.mixRgb(WHITE_RGB, RED_RGB, UNAFFORDABLE_RED_SHARE)
				: armed ? ShimmerText.armedPulseRgb(now) : WHITE_RGB;
		// The number's right edge sits 1px left of the coin. It is dropped 4px to sit level with
		// the 16px coin.
		this.canvas.textRight(formatCoins(price), right - COIN_SIZE - 1, y + 4, rgb, true);
		this.canvas.item(icon, right - COIN_SIZE, y, COIN_SIZE);
	}

	/** An icon centred on the given point; {@code dimmed} draws it faded. */
	public void drawIcon(ItemStack icon, float centerX, float centerY, float scale, float squashX, boolean dimmed) {
		// Dimmed icons draw at 35% opacity.
		this.canvas.pushOpacity(dimmed ? 0.35F : 1);
		drawIcon(icon, centerX, centerY, scale, squashX, IconLook.NORMAL);
		this.canvas.popOpacity();
	}

	/** As above, but drawn with the given {@link IconLook}. */
	public void drawIcon(ItemStack icon, float centerX, float centerY, float scale, float squashX, IconLook look) {
		PoseStack pose = this.canvas.pose();
		// Push/translate/scale must stay paired with the pop below, or later draws inherit this
		// transform.
		pose.m_85836_();
		pose.m_85837_(centerX, centerY, 0);
		// squashX is floored at 0.05, so the horizontal scale never reaches zero or goes negative.
		pose.m_85841_(scale * Math.max(0.05F, squashX), scale, 1);
		// Drawn at -8,-8 with size 16, so the icon is centred on the translated point.
		this.canvas.item(icon, -8, -8, 16, look);
		pose.m_85849_();
	}

	/** Thousands-separated, so a price reads as a number rather than a wall of digits. */
	public static String formatCoins(int amount) {
		// Locale.ROOT keeps comma grouping whatever the user's locale: 12345 becomes "12,345".
		return String.format(Locale.ROOT, "%,d", amount);
	}

	/** The second line's colour: armed, open, or not open. */
	public static int secondLineRgb(boolean open, boolean armed) {
		// Armed wins over open.
		return armed ? ARMED_LINE_RGB : open ? TEXT_ON_ROW_RGB : TEXT_ON_ROW_DIM_RGB;
	}
}
