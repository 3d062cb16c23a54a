/*
 * Draws and handles the scrap filter grid shown beside the recycler: a row per rarity in
 * ScrapFilterRules.RARITIES, a Normal and a Legendary column of tick boxes, a fixed Unique line
 * and a status line. Each draw call reads the current rules from ClientScrapFilterRules, paints
 * every element through the canvas and registers a hit area for it on the input, with click and
 * tooltip callbacks. Clicks on a box, row label or column header build changed rules, hand them to
 * ClientScrapFilterRules.change and record pop start times. Later draw calls turn those times into
 * a short scale animation of the affected boxes.
 */
package selnenor.vault.client.gui.screen.block.recycler;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.data.ClientScrapFilterRules;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.config.VaultRecyclerConfig;
import selnenor.vault.config.entry.ChanceItemStackEntry;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.scrap.ScrapFilterRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class ScrapFilterPanel {

	/**
	 * WIDTH and HEIGHT are package-visible because the recycler screen uses them to size itself
	 * and place the panel.
	 */
	static final int WIDTH = 172;
	static final int HEIGHT = 136;

	private static final int TITLE_X = 8;
	private static final int TITLE_Y = 7;

	private static final int GRID_X = 6;
	private static final int GRID_Y = 18;
	private static final int GRID_WIDTH = 160;
	private static final int GRID_HEIGHT = 101;

	private static final int HEADER_HEIGHT = 14;
	private static final int HEADER_TEXT_Y = 4;
	private static final int HEADER_HIT_Y = 2;
	private static final int HEADER_HIT_HEIGHT = 11;

	private static final int ROW_HEIGHT = 12;
	private static final int LABEL_WIDTH = 48;
	/**
	 * The label strip plus two columns fill the grid exactly: 48 + 2 × 56 = 160 = GRID_WIDTH.
	 */
	private static final int COLUMN_WIDTH = 56;

	private static final int BOX_SIZE = 9;
	private static final int BOX_HIT_PADDING_X = 3;
	private static final int BOX_HIT_PADDING_TOP = 2;
	private static final int BOX_HIT_EXTRA_HEIGHT = 3;

	private static final int TEXT_HEIGHT = 9;
	private static final int LABEL_TEXT_X = 4;
	private static final int UNIQUE_LINE_GAP = 1;
	private static final int UNIQUE_SEPARATOR_OFFSET = 1;
	private static final int UNIQUE_LINE_HEIGHT = 12;

	private static final int STATUS_FROM_BOTTOM = 14;
	private static final int STATUS_HIT_HEIGHT = 11;

	private static final int TOOLTIP_WRAP_WIDTH = 220;

	private static final long BOX_POP_MS = 220L;
	private static final float BOX_POP_SCALE = 0.3F;
	/**
	 * In a column toggle, each row's box starts its pop this many ms after the box in the row
	 * above.
	 */
	private static final long COLUMN_STAGGER_MS = 30L;
	private static final float TICK_ON_PITCH = 1.2F;
	private static final float TICK_OFF_PITCH = 0.9F;

	private static final int TITLE_RGB = 0x3F3F3F;
	private static final int NORMAL_COLUMN_RGB = 0xFFFFFF;
	private static final int LEGENDARY_RGB = 0xF1E734;
	private static final int HEADER_HOVER_RGB = 0xFFFFA0;
	private static final int ROW_HOVER_RGB = 0xFFFFFF;
	private static final float ROW_HOVER_ALPHA = 0.07F;
	private static final int SEPARATOR_RGB = 0xFFFFFF;
	private static final float SEPARATOR_ALPHA = 0.5F;
	private static final int DETAIL_RGB = 0xAAAAAA;
	private static final int HINT_RGB = 0x555555;
	private static final int HEADLINE_RGB = 0xFFFFFF;

	private static final String TICK_GLYPH = "\u2714";

	private final OptionsCanvas canvas;
	private final OptionsInput input;
	/**
	 * Start time in ms of the pop animation for each box id. popScale removes an entry once its
	 * animation ends, so the map holds only running or pending pops.
	 */
	private final Map<String, Long> popStartMsById = new HashMap<>();

	ScrapFilterPanel(OptionsCanvas canvas, OptionsInput input) {
		this.canvas = canvas;
		this.input = input;
	}

	/**
	 * now is a time in ms that drives the pop animations. The rules are fetched once, so every row
	 * in a frame shows the same state.
	 */
	void draw(float x, float y, long now) {
		ScrapFilterRules rules = ClientScrapFilterRules.get();
		canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y, WIDTH, HEIGHT);
		canvas.text("Scrap in Vaults", x + TITLE_X, y + TITLE_Y, TITLE_RGB, false);

		float gridX = x + GRID_X;
		float gridY = y + GRID_Y;
		canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, gridX, gridY, GRID_WIDTH, GRID_HEIGHT);

		drawColumnHeader(false, 0, gridX, gridY);
		drawColumnHeader(true, 1, gridX, gridY);

		// There is one row per entry of RARITIES, in list order, and that order also sets each
		// row's vertical position.
		for (int rowIndex = 0; rowIndex < ScrapFilterRules.RARITIES.size(); rowIndex++) {
			drawRarityRow(rules, ScrapFilterRules.RARITIES.get(rowIndex), rowIndex, gridX, gridY, now);
		}

		drawUniqueLine(gridX, gridY);
		drawStatus(rules, x, y);
	}

	private void drawColumnHeader(boolean legendary, int columnIndex, float gridX, float gridY) {
		String id = "scrap-column-" + columnIndex;
		// The column centre is gridX + 48 + 56 × index + 28. That gives gridX + 76 for Normal and
		// gridX + 132 for Legendary.
		float centerX = gridX + LABEL_WIDTH + COLUMN_WIDTH * columnIndex + COLUMN_WIDTH / 2.0F;
		int rgb = input.isHovered(id) ? HEADER_HOVER_RGB : columnRgb(legendary);
		canvas.textCentered(legendary ? "Legendary" : "Normal", centerX, gridY + HEADER_TEXT_Y, rgb, true);
		// The header hit area spans the full column width, starting half a column left of the
		// centre.
		input.hit(canvas, id, centerX - COLUMN_WIDTH / 2.0F, gridY + HEADER_HIT_Y, COLUMN_WIDTH, HEADER_HIT_HEIGHT)
				.onClick(() -> toggleColumn(legendary, input.now()))
				.tooltip(() -> List.of(
						line(legendary ? "Gear with a legendary affix" : "Gear without a legendary affix", columnRgb(legendary)),
						line("Click to tick or clear the whole column", HINT_RGB)));
	}

	private void drawRarityRow(ScrapFilterRules rules, VaultGearRarity rarity, int rowIndex, float gridX, float gridY, long now) {
		float rowY = gridY + HEADER_HEIGHT + rowIndex * ROW_HEIGHT;
		String rowId = "scrap-row-" + rarity.name();
		// The row counts as hovered when its label or either of its boxes is hovered, so pointing
		// at a box also shades the whole row.
		boolean rowHovered = input.isHovered(rowId) || input.isHovered(boxId(rarity, false)) || input.isHovered(boxId(rarity, true));
		if (rowHovered) {
			canvas.fill(gridX + 1, rowY - 1, GRID_WIDTH - 2, ROW_HEIGHT, ROW_HOVER_RGB, ROW_HOVER_ALPHA);
		}

		int rarityRgb = rarity.getColor().m_131265_();
		String rarityName = rarityName(rarity);
		// This centres the 9-pixel text in the 12-pixel row: round(1.5) = 2 pixels down.
		canvas.text(rarityName, gridX + LABEL_TEXT_X, rowY + Math.round((ROW_HEIGHT - TEXT_HEIGHT) / 2.0F), rarityRgb, true);
		// The label hit area runs from the grid's inner left edge to just before the first column.
		input.hit(canvas, rowId, gridX + 1, rowY - 1, LABEL_WIDTH - 2, ROW_HEIGHT)
				.onClick(() -> toggleRow(rarity, input.now()))
				.tooltip(() -> List.of(line(rarityName + " gear", rarityRgb), line("Click to tick or clear both", HINT_RGB)));

		drawBox(rules, rarity, false, 0, gridX, rowY, now);
		drawBox(rules, rarity, true, 1, gridX, rowY, now);
	}

	private void drawBox(ScrapFilterRules rules, VaultGearRarity rarity, boolean legendary, int columnIndex, float gridX, float rowY, long now) {
		String id = boxId(rarity, legendary);
		boolean ticked = rules.scraps(rarity, legendary);
		// The box's left edge is gridX + 48 + 56 × index + round(23.5), which is gridX + 72 for
		// Normal and gridX + 128 for Legendary.
		float boxX = gridX + LABEL_WIDTH + COLUMN_WIDTH * columnIndex + Math.round((COLUMN_WIDTH - BOX_SIZE) / 2.0F);
		float scale = popScale(id, now);
		PoseStack pose = canvas.pose();

		pose.m_85836_();
		// Moving by half a box before the scale and back after it makes the pop grow around the
		// box centre. The box and tick are then drawn at 0, 0 in that local space.
		pose.m_85837_(boxX + BOX_SIZE / 2.0F, rowY + BOX_SIZE / 2.0F, 0.0);
		pose.m_85841_(scale, scale, 1.0F);
		pose.m_85837_(-BOX_SIZE / 2.0, -BOX_SIZE / 2.0, 0.0);
		canvas.nineSlice(input.isHovered(id) ? ScreenTextures.INSET_GREY_BACKGROUND : ScreenTextures.INSET_DARK_GREY_BACKGROUND, 0, 0, BOX_SIZE, BOX_SIZE);
		if (ticked) {
			// Legendary ticks use the legendary yellow; normal ticks take the rarity's own colour.
			canvas.text(TICK_GLYPH, 1, 1, legendary ? LEGENDARY_RGB : rarity.getColor().m_131265_(), true);
		}
		pose.m_85849_();

		// The hit area is larger than the box: 3 pixels on each side and 2 above, giving 15 by 12
		// pixels.
		input.hit(canvas, id, boxX - BOX_HIT_PADDING_X, rowY - BOX_HIT_PADDING_TOP, BOX_SIZE + 2.0F * BOX_HIT_PADDING_X, BOX_SIZE + BOX_HIT_EXTRA_HEIGHT)
				.onClick(() -> toggleBox(rarity, legendary, input.now()))
				.tooltip(() -> boxTooltip(rarity, legendary));
	}

	private void drawUniqueLine(float gridX, float gridY) {
		// The Unique line sits one pixel below the last rarity row, so it moves down as RARITIES
		// grows.
		float uniqueY = gridY + HEADER_HEIGHT + ScrapFilterRules.RARITIES.size() * ROW_HEIGHT + UNIQUE_LINE_GAP;
		canvas.fadedRule(gridX + LABEL_TEXT_X, uniqueY - UNIQUE_SEPARATOR_OFFSET, GRID_WIDTH - 2 * LABEL_TEXT_X,
				SEPARATOR_RGB, SEPARATOR_ALPHA);

		int uniqueRgb = VaultGearRarity.UNIQUE.getColor().m_131265_();
		canvas.text("Unique", gridX + LABEL_TEXT_X, uniqueY + 1, uniqueRgb, true);
		// gridX + 48 + 56 centres the text across both columns together.
		canvas.textCentered("always kept", gridX + LABEL_WIDTH + COLUMN_WIDTH, uniqueY + 1,
				DETAIL_RGB, true);
		// This hit area has a tooltip but no click handler, so the Unique line cannot be toggled.
		input.hit(canvas, "scrap-uniques", gridX + 1, uniqueY - 1, GRID_WIDTH - 2, UNIQUE_LINE_HEIGHT)
				.tooltip(() -> List.of(line("Uniques", uniqueRgb), line("Never scrapped, whatever is ticked", DETAIL_RGB)));
	}

	private void drawStatus(ScrapFilterRules rules, float x, float y) {
		// on is captured at draw time, so the tooltip picked by the lambda matches the status text
		// drawn in the same call.
		boolean on = rules.isOn();
		canvas.text(on ? "On: chests, mobs and crates" : "Off: nothing is scrapped",
				x + TITLE_X, y + HEIGHT - STATUS_FROM_BOTTOM, TITLE_RGB, false);
		// The hit area starts 2 pixels above the status text and spans the grid width.
		input.hit(canvas, "scrap-status", x + GRID_X, y + HEIGHT - STATUS_FROM_BOTTOM - BOX_HIT_PADDING_TOP,
				GRID_WIDTH, STATUS_HIT_HEIGHT)
				.tooltip(() -> on ? statusOnTooltip() : statusOffTooltip());
	}

	private List<Component> statusOnTooltip() {
		List<Component> lines = new ArrayList<>();
		lines.add(line("Scrapping is on", HEADLINE_RGB));
		addWrapped(lines, "Gear and magnets you get in a vault (chests you slice or open, mobs, champions, crates) are checked against these boxes as they drop.");
		addWrapped(lines, "Ticked: it turns into scrap right there. Kept pieces stay unidentified. When only the legendary box of a rarity is left unticked, the pieces it keeps show the legendary mark.");
		return lines;
	}

	private List<Component> statusOffTooltip() {
		List<Component> lines = new ArrayList<>();
		lines.add(line("Scrapping is off", HEADLINE_RGB));
		addWrapped(lines, "Nothing ticked: gear drops unidentified, like today.");
		return lines;
	}

	/**
	 * The canvas wraps the text to 220 pixels, and each wrapped line is added in the detail grey.
	 */
	private void addWrapped(List<Component> lines, String text) {
		canvas.wrap(text, TOOLTIP_WRAP_WIDTH).forEach(wrapped -> lines.add(line(wrapped, DETAIL_RGB)));
	}

	private List<Component> boxTooltip(VaultGearRarity rarity, boolean legendary) {
		// The rules are read again when the tooltip is built rather than taken from drawBox, so
		// the title reflects any click made since the box was drawn.
		boolean ticked = ClientScrapFilterRules.get().scraps(rarity, legendary);
		List<Component> lines = new ArrayList<>();
		String title = (ticked ? "Scraps " : "Keeps ") + (legendary ? "legendary " : "") + rarityName(rarity) + " gear";
		lines.add(line(title, legendary ? LEGENDARY_RGB : rarity.getColor().m_131265_()));
		lines.addAll(yieldLines(rarity, legendary));
		lines.add(line(ticked ? "Click to keep them" : "Click to scrap them", HINT_RGB));
		return lines;
	}

	/**
	 * Describes what recycling one gear piece yields, using the recycler config entry for the
	 * mod's "gear" id, or the default output when that entry is absent. Both extra outputs have
	 * their chance adjusted by the rarity's additional chance and are resolved for this rarity and
	 * legendary flag.
	 */
	private static List<Component> yieldLines(VaultGearRarity rarity, boolean legendary) {
		VaultRecyclerConfig recycler = ModConfigs.VAULT_RECYCLER;
		VaultRecyclerConfig.RecyclerOutput output = recycler.getRecyclingOutput(VaultMod.id("gear"))
				.orElse(recycler.getDefaultRecyclingOutput());
		float additionalChance = recycler.getAdditionalOutputRarityChance(rarity);
		List<Component> lines = new ArrayList<>();

		ChanceItemStackEntry main = output.getMainOutput();
		// The main output line appears only when its max count is positive and its matching stack
		// passes the check.
		if (main.getMaxCount() > 0 && !main.getMatchingStack().m_41619_()) {
			lines.add(line("Each one gives " + countRange(main) + " " + main.getMatchingStack().m_41786_().getString(), DETAIL_RGB));
		}
		addExtraLine(lines, "and", output.getExtraOutput1().adjustChance(additionalChance).resolve(rarity, false, legendary));
		addExtraLine(lines, "plus", output.getExtraOutput2().adjustChance(additionalChance).resolve(rarity, false, legendary));
		return lines;
	}

	/**
	 * Adds nothing when the stack check fails, the max count is zero or below, or the chance from
	 * the Mth call is zero or below. A chance of 1 or more is written as a sure item. Anything
	 * lower becomes a rounded percent, e.g. 0.255 gives "and a 26% chance at an …".
	 */
	private static void addExtraLine(List<Component> lines, String joiner, ChanceItemStackEntry entry) {
		ItemStack stack = entry.getMatchingStack();
		float chance = Mth.m_14036_(entry.getChance(), 0.0F, 1.0F);
		if (stack.m_41619_() || entry.getMaxCount() <= 0 || chance <= 0.0F) {
			return;
		}
		String name = stack.m_41786_().getString();
		// A faceted focus gets " of its legendary group" added after its name.
		String suffix = stack.m_150930_(ModItems.FACETED_FOCUS) ? " of its legendary group" : "";
		String text = chance >= 1.0F
				? joiner + " " + withArticle(name) + suffix
				: joiner + " a " + Math.round(chance * 100.0F) + "% chance at " + withArticle(name) + suffix;
		lines.add(line(text, DETAIL_RGB));
	}

	/**
	 * Equal bounds print one number, e.g. "3"; otherwise the result is a range such as "1-3".
	 */
	private static String countRange(ChanceItemStackEntry entry) {
		return entry.getMinCount() == entry.getMaxCount()
				? String.valueOf(entry.getMaxCount())
				: entry.getMinCount() + "-" + entry.getMaxCount();
	}

	/**
	 * Picks "an" when the first character, uppercased, is A, E, I, O or U. The name must be
	 * non-empty, since charAt(0) is read.
	 */
	private static String withArticle(String name) {
		return ("AEIOU".indexOf(Character.toUpperCase(name.charAt(0))) >= 0 ? "an " : "a ") + name;
	}

	/**
	 * Inverts the box's current state, publishes the new rules, starts the box's pop and plays a
	 * click. The click is higher (1.2) when ticking and lower (0.9) when clearing.
	 */
	private void toggleBox(VaultGearRarity rarity, boolean legendary, long now) {
		ScrapFilterRules rules = ClientScrapFilterRules.get();
		boolean scrap = !rules.scraps(rarity, legendary);
		ClientScrapFilterRules.change(rules.with(rarity, legendary, scrap));
		pop(boxId(rarity, legendary), now);
		OptionsWidgets.playClick(scrap ? TICK_ON_PITCH : TICK_OFF_PITCH);
	}

	private void toggleRow(VaultGearRarity rarity, long now) {
		ScrapFilterRules rules = ClientScrapFilterRules.get();
		// The inverse of scrapsWholeRow is written to both boxes at once, so both end in the same
		// state whatever they were before.
		boolean scrap = !rules.scrapsWholeRow(rarity);
		ClientScrapFilterRules.change(rules.withRow(rarity, scrap));
		pop(boxId(rarity, false), now);
		pop(boxId(rarity, true), now);
		OptionsWidgets.playClick(scrap ? TICK_ON_PITCH : TICK_OFF_PITCH);
	}

	private void toggleColumn(boolean legendary, long now) {
		ScrapFilterRules rules = ClientScrapFilterRules.get();
		// The column works the same way, but the pops are staggered: row 0 starts at now and row 3
		// at now + 90 ms.
		boolean scrap = !rules.scrapsWholeColumn(legendary);
		ClientScrapFilterRules.change(rules.withColumn(legendary, scrap));
		for (int rowIndex = 0; rowIndex < ScrapFilterRules.RARITIES.size(); rowIndex++) {
			pop(boxId(ScrapFilterRules.RARITIES.get(rowIndex), legendary), now + rowIndex * COLUMN_STAGGER_MS);
		}
		OptionsWidgets.playClick(scrap ? TICK_ON_PITCH : TICK_OFF_PITCH);
	}

	/**
	 * This overwrites any pop already stored for the same id, which restarts that box's animation.
	 */
	private void pop(String id, long startMs) {
		popStartMsById.put(id, startMs);
	}

	// Briefly enlarges a box after it was toggled, easing back to its normal size.
	private float popScale(String id, long now) {
		Long start = popStartMsById.get(id);
		// With no entry, or a start still in the future from a staggered column toggle, the box is
		// drawn at normal size.
		if (start == null || now < start) {
			return 1.0F;
		}
		// Progress is the fraction of the 220 ms that has elapsed, e.g. 110 ms after the start
		// gives 0.5. At 1 or more the entry is dropped and the normal size is returned.
		float progress = (now - start) / (float) BOX_POP_MS;
		if (progress >= 1.0F) {
			popStartMsById.remove(id);
			return 1.0F;
		}
		// The (1 - progress) factor shrinks the extra size toward the end, so the scale settles
		// back to 1 as progress reaches 1.
		return 1.0F + BOX_POP_SCALE * Mth.m_14031_(Mth.f_14133_ * progress) * (1.0F - progress);
	}

	/**
	 * These ids must match between drawBox, the row hover check and the toggles, because hover
	 * state and pop times are looked up by them.
	 */
	private static String boxId(VaultGearRarity rarity, boolean legendary) {
		return "scrap-box-" + (legendary ? "legendary-" : "normal-") + rarity.name();
	}

	private static int columnRgb(boolean legendary) {
		return legendary ? LEGENDARY_RGB : NORMAL_COLUMN_RGB;
	}

	private static String rarityName(VaultGearRarity rarity) {
		return rarity.getDisplayName().getString();
	}

	/**
	 * Builds a text component and applies the given RGB colour through a style.
	 */
	private static Component line(String text, int rgb) {
		return new TextComponent(text).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));
	}
}
