/*
 * Builds and draws the crystal summary panel. rows() turns the crystal data, or null, into seven
 * labelled rows of coloured parts, and draw() lays them out, attaches tooltips and pops any row
 * whose value differs from the last frame, using the signatures kept in lastValues. Below the rows
 * a flair strip springs open while the crystal has a theme series. drawFlair cross-fades and
 * slides between the previous and current series using the shownSeries, previousSeries and
 * seriesChangedAt state kept across calls. drawFlairScene paints the scrolling wall and floor
 * tiles and the rising particles purely from the time passed in.
 */
package selnenor.vault.client.gui.screen.block.crystal;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.item.AugmentItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ArchitectCrystalLayout;
import selnenor.vault.item.crystal.layout.CompoundCrystalLayout;
import selnenor.vault.item.crystal.properties.CapacityCrystalProperties;
import selnenor.vault.item.crystal.time.CrystalVaultTime;
import selnenor.vault.world.theme.ThemeSeries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.TooltipFlag;

/**
 * The side panel's summary: the crystal's properties as rows, plus a small
 * scene of its theme's floor, wall and particles.
 */
final class CrystalSummaryBox {
	/**
	 * tile() draws 16-pixel sprites at half scale, so each tile is this many pixels wide and tall;
	 * it is both the scroll step and the row height.
	 */
	private static final int TILE = 8; // item icons at half scale
	/**
	 * Floor scroll speed in pixels per second; drawFlairScene multiplies it by elapsed seconds.
	 */
	private static final float FLOOR_RATE = 5f;
	/**
	 * Wall pattern speed in pixels per second, wrapped to one tile, so the wall appears to drift
	 * slower than the floor.
	 */
	private static final float WALL_RATE = 2f;
	private static final int PARTICLES = 9;
	private static final float PARTICLE_SPEED = 6f;
	private static final int EDGE_FADE = 10;
	private static final float WALL_ALPHA = 0.5f;
	private static final float WALL_SHADE = 0.45f;
	/**
	 * A floor tile is an accent when its hashed value in 0..96 is divisible by this, which holds
	 * for 20 of the 97 values.
	 */
	private static final int ACCENT_EVERY = 5;
	private static final float FLOOR_SHINE_ALPHA = 0.08f;
	private static final int LABEL_RGB = 0xAAAAAA;
	private static final int NONE_RGB = 0x555555;
	private static final int ROTTEN_RGB = 0x7FA650;

	/**
	 * key names the row in lastValues and in the pulse and hit ids; a null tooltip means hovering
	 * shows nothing.
	 */
	private record Row(String key, String label, List<Part> value, @Nullable Supplier<List<Component>> tooltip) {
	}

	record Part(String text, int rgb) {
	}

	/**
	 * Keyed by the particle id's string form; Map.of is immutable and rejects duplicate keys at
	 * class load.
	 */
	private static final Map<String, Integer> PARTICLE_COLOURS = Map.of(
		"minecraft:ash", 0x8A8A8A,
		"minecraft:snowflake", 0xFFFFFF,
		"minecraft:spore_blossom_air", 0xF0A8E0,
		"minecraft:crimson_spore", 0xD04545,
		"minecraft:falling_dust", 0xE8D9A8,
		"minecraft:end_rod", 0xFFF6D0,
		"minecraft:splash", 0x7FB4E6);

	private final OptionsCanvas canvas;
	private final OptionsInput input;
	/**
	 * Row key to the signature of the value drawn last frame, compared in trackChange.
	 */
	private final Map<String, String> lastValues = new HashMap<>();
	@Nullable
	private String shownSeries;
	@Nullable
	private String previousSeries;
	/**
	 * Long.MIN_VALUE means no theme swap has been seen yet, which drawFlair treats as a finished
	 * cross-fade.
	 */
	private long seriesChangedAt = Long.MIN_VALUE;

	CrystalSummaryBox(OptionsCanvas canvas, OptionsInput input) {
		this.canvas = canvas;
		this.input = input;
	}

	/**
	 * The rows sit at the top of the box; the flair opens below them as a
	 * theme appears, growing the box's height.
	 */
	float draw(float x, float y, float width, @Nullable CrystalData data, int cursesAdded, long now) {
		var rows = rows(data, cursesAdded);
		// With seven rows this is 4 * 2 + 7 * 10 - 2 = 76 pixels.
		float rowsHeight = CrystalWorkbenchLayout.SUMMARY_PAD * 2 + rows.size() * CrystalWorkbenchLayout.SUMMARY_ROW
			- 2; // the last row drops the spacing below its text
		var series = data == null ? null
			: ThemeSeries.ofCrystal(data).orElse(null);
		float flairOpen = input.spring("summary:flair", series != null ? 1f : 0f, CrystalWorkbenchMotion.FLAIR_OPEN_RATE);
		// Fully open this is round(19 * 1) = 19, making the box 95 tall; halfway open it is
		// round(9.5) = 10.
		float flairHeight = Math.round((CrystalWorkbenchLayout.FLAIR_HEIGHT + CrystalWorkbenchLayout.FLAIR_GAP) * flairOpen);
		float height = rowsHeight + flairHeight;
		canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, y, width, height);

		// the flair draws while it holds any height, clipped to the room it has
		// opened so far; a vanishing theme keeps showing while it closes
		String seriesId = series != null ? series.id() : shownSeries;
		// A spring still under one pixel of height draws no flair; when the theme is gone,
		// seriesId falls back to shownSeries so the old scene stays visible while the strip
		// closes.
		if (flairHeight > 1 && seriesId != null) {
			canvas.pushClip(x + 1, y + rowsHeight - 1, width - 2, flairHeight);
			drawFlair(x + 1, y + rowsHeight + 1 - 1, width - 2, CrystalWorkbenchLayout.FLAIR_HEIGHT, seriesId, now);
			canvas.popClip();
		}
		// Removing the theme leaves shownSeries as it was, so the same theme returning does not
		// count as a swap or restart the cross-fade.
		if (series != null && !series.id().equals(shownSeries)) {
			previousSeries = shownSeries;
			shownSeries = series.id();
			seriesChangedAt = now;
		}

		for (int index = 0; index < rows.size(); index++) {
			var row = rows.get(index);
			float rowY = y + CrystalWorkbenchLayout.SUMMARY_PAD + index * CrystalWorkbenchLayout.SUMMARY_ROW;
			canvas.text(row.label(), x + CrystalWorkbenchLayout.SUMMARY_PAD, rowY, LABEL_RGB, true);
			trackChange(row);
			drawValue(row, x + width - CrystalWorkbenchLayout.SUMMARY_PAD, rowY);
			// hover each row for the fuller explanation
			var rowHit = input.hit(canvas, "summary:" + row.key(), x, rowY - 1, width, CrystalWorkbenchLayout.SUMMARY_ROW);
			if (row.tooltip() != null) {
				rowHit.tooltip(row.tooltip());
			}
		}
		return y + height;
	}

	/** A changed value pulses and pops. */
	private void trackChange(Row row) {
		// Text and colour both go into the signature, so a value that only changes colour still
		// pulses.
		var signature = new StringBuilder();
		row.value().forEach(part -> signature.append(part.text()).append('|').append(part.rgb()));
		var previous = lastValues.put(row.key(), signature.toString());
		// A key seen for the first time has no previous signature and does not pulse.
		if (previous != null && !previous.equals(signature.toString())) {
			input.pulse("summary:" + row.key());
		}
	}

	private void drawValue(Row row, float right, float y) {
		// the value is right-aligned but scales about its own centre, so the
		// pop grows evenly in both directions
		float width = 0;
		for (var part : row.value()) {
			width += (float) canvas.textWidth(part.text());
		}
		// A negative progress means no pulse is running and leaves the scale at 1.
		float pulse = input.pulseProgress("summary:" + row.key(), CrystalWorkbenchMotion.SUMMARY_POP_MS);
		// Eased progress runs the scale from SUMMARY_POP_FROM back down to 1 over SUMMARY_POP_MS.
		float scale = pulse >= 0
			? Mth.m_14179_(Easing.EASE_OUT_BACK.calc(pulse), CrystalWorkbenchMotion.SUMMARY_POP_FROM, 1)
			: 1;
		var pose = canvas.pose();
		pose.m_85836_();
		// The origin moves to the centre of the value and four pixels down, so drawing from -width
		// / 2 at -4 puts the value's right edge on right and its top on y.
		pose.m_85837_(right - width / 2, y + 4, 0);
		pose.m_85841_(scale, scale, 1);
		float cursor = -width / 2;
		for (Part part : row.value()) {
			canvas.text(part.text(), cursor, -4, part.rgb(), true);
			cursor += (float) canvas.textWidth(part.text());
		}
		pose.m_85849_();
	}

	private static List<Row> rows(@Nullable CrystalData data, int cursesAdded) {
		var rows = new ArrayList<Row>();
		if (data == null) {
			// with no crystal the rows still show, each holding a dash
			for (var label : List.of("Level", "Capacity", "Objective", "Theme", "Rooms", "Time", "Rotten")) {
				// Keys are the lower-cased labels, the same keys the filled rows use, so swapping
				// a dash for a real value pulses the row.
				rows.add(new Row(label.toLowerCase(), label, List.of(new Part("-", NONE_RGB)), null));
			}
			return rows;
		}

		var properties = data.getProperties();
		rows.add(new Row("level", "Level",
			List.of(new Part(properties.getLevel().map(String::valueOf).orElse("???"), 0xB0C0FA)),
			null));
		rows.add(capacityRow(data));

		// the objective's own parts give the right accent colours for free
		rows.add(new Row("objective", "Objective", objectiveParts(data), null));
		rows.add(themeRow(data));

		rows.add(roomsRow(data));
		rows.add(timeRow(data));
		rows.add(rottenRow(data));
		return rows;
	}

	private static Row capacityRow(CrystalData data) {
		// Only capacity-type properties with a volume present show a fill; any other crystal shows
		// None.
		if (data.getProperties() instanceof CapacityCrystalProperties capacity && !capacity.getVolume().isEmpty()) {
			int volume = capacity.getVolume().get();
			int size = capacity.getSize();
			// the filler takes the crystal's own occupancy colour, the total stays white
			return new Row("capacity", "Capacity", List.of(
				new Part(String.valueOf(size), CapacityCrystalProperties.getCapacityColor(size, volume)),
				new Part(" / ", LABEL_RGB),
				new Part(String.valueOf(volume), 0xFFFFFF)), null);
		}
		return new Row("capacity", "Capacity", List.of(new Part("None", NONE_RGB)), null);
	}

	private static List<Part> objectiveParts(CrystalData data) {
		var lines = new ArrayList<Component>();
		// The objective writes its own tooltip lines into the list at the crystal's level, or 0
		// when it has none, and the loop below picks the name out of them.
		data.getObjective().addText(lines, 0, TooltipFlag.Default.NORMAL, 0,
			data.getProperties().getLevel().orElse(0));
		// the first sibling of the "Objective: " line is the objective's own name
		for (var line : lines) {
			var text = line.getString();
			if (text.startsWith("Objective: ") && !line.m_7360_().isEmpty()) {
				var body = line.m_7360_().get(0);
				var bodyText = body.getString();
				// An empty name, or one containing ???, is shown as Random, the same as when no
				// objective line is found.
				return bodyText.isEmpty() || bodyText.contains("???")
					? List.of(new Part("Random", LABEL_RGB))
					: List.of(new Part(bodyText, colourOf(body, 0xFFFFFF)));
			}
		}
		return List.of(new Part("Random", LABEL_RGB));
	}

	private static int colourOf(Component component, int fallback) {
		// Uses the colour set on the component's style; an uncoloured component gets the fallback.
		var colour = component.m_7383_().m_131135_();
		return colour == null ? fallback : colour.m_131265_();
	}

	private static Row themeRow(CrystalData data) {
		var series = ThemeSeries.ofCrystal(data).orElse(null);
		if (series == null) {
			return new Row("theme", "Theme", List.of(new Part("Random", LABEL_RGB)), null);
		}
		return new Row("theme", "Theme", List.of(new Part(series.displayName(), series.readableColor())),
			() -> AugmentItem.seriesText(series));
	}

	private static Row roomsRow(CrystalData data) {
		var layout = CompoundCrystalLayout.get(data.getLayout(), ArchitectCrystalLayout.class);
		var entries = layout == null ? List.<ArchitectRoomEntry>of() : layout.getEntries();
		// Sums COUNT over every room entry; a crystal with no architect layout has no entries and
		// so sums to 0.
		int rooms = entries.stream().mapToInt(entry -> entry.get(ArchitectRoomEntry.COUNT)).sum();
		if (rooms <= 0) {
			return new Row("rooms", "Rooms", List.of(new Part("None", NONE_RGB)), null);
		}
		// The tooltip lists each entry as its count, its name and Room or Rooms by count.
		return new Row("rooms", "Rooms", List.of(new Part("+" + rooms, 0xFFFFFF)), () -> {
			var lines = new ArrayList<Component>();
			lines.add(new TextComponent("Rooms"));
			for (var entry : entries) {
				int count = entry.get(ArchitectRoomEntry.COUNT);
				lines.add(CrystalWorkbenchScreen.colored(" \u2022 " + count + " ", LABEL_RGB)
					.m_7220_(entry.getName())
					.m_7220_(CrystalWorkbenchScreen.colored(count == 1 ? " Room" : " Rooms", LABEL_RGB)));
			}
			return lines;
		});
	}

	/**
	 * The vault timer estimate for this crystal; without one the crystal
	 * runs on its own clock.
	 */
	private static Row timeRow(CrystalData data) {
		// With an estimate the row shows its formatted time with a breakdown tooltip; without one
		// it shows Own clock and no tooltip.
		return CrystalVaultTime.estimateOnClient(data)
			.map(estimate -> new Row("time", "Time", List.of(new Part(estimate.format(), 0xFFFFFF)),
				() -> timeTooltip(data, estimate)))
			.orElseGet(() -> new Row("time", "Time", List.of(new Part("Own clock", LABEL_RGB)), null));
	}

	private static List<Component> timeTooltip(CrystalData data, CrystalVaultTime.Estimate estimate) {
		var lines = new ArrayList<Component>();
		lines.add(new TextComponent("Vault Time " + estimate.format()));
		lines.add(CrystalWorkbenchScreen.colored("From the vault timer rule", LABEL_RGB));
		int extendedTicks = CrystalVaultTime.modifierTicks(data);
		int curses = data.getModifiers().getCurseCount();
		if (curses > 0) {
			lines.add(CrystalWorkbenchScreen.colored(curses + (curses == 1 ? " curse" : " curses") + ", 2:30 less each",
				0xC08A4E));
		}
		if (extendedTicks > 0) {
			// Ticks become whole seconds at 20 per second, so 3600 ticks read as +3:00.
			lines.add(CrystalWorkbenchScreen.colored("+" + clock(extendedTicks / 20) + " from Extended", 0x55FF55));
		}
		return lines;
	}

	/** Only the chance shows here; whether the vault is Rotten is rolled when it opens. */
	private static Row rottenRow(CrystalData data) {
		var modifiers = data.getModifiers();
		int chance = modifiers.getRottenChancePercent();
		int curses = modifiers.getCurseCount();
		// A zero chance still gets a tooltip; passing 0 curses leaves out the per-crystal line.
		if (chance <= 0) {
			return new Row("rotten", "Rotten", List.of(new Part("No", NONE_RGB)), () -> rottenTooltip(0, 0));
		}
		return new Row("rotten", "Rotten", List.of(new Part(chance + "% chance", ROTTEN_RGB)),
			() -> rottenTooltip(chance, curses));
	}

	private static List<Component> rottenTooltip(int chance, int curses) {
		var lines = new ArrayList<Component>();
		lines.add(CrystalWorkbenchScreen.colored("Rotten", ROTTEN_RGB));
		lines.add(CrystalWorkbenchScreen.colored("Vault Fruit does not extend time", LABEL_RGB));
		lines.add(CrystalWorkbenchScreen.colored("10% per curse, adding up: 10 curses = always Rotten", LABEL_RGB));
		if (curses > 0) {
			lines.add(CrystalWorkbenchScreen.colored("This crystal: " + chance + "% (" + curses
				+ (curses == 1 ? " curse)" : " curses)"), ROTTEN_RGB));
		}
		lines.add(CrystalWorkbenchScreen.colored("Rolled when the vault opens", NONE_RGB));
		return lines;
	}

	/** {@code m:ss} for a whole-seconds span. */
	static String clock(int totalSeconds) {
		// 150 seconds gives "2:30"; 65 gives "1:05", as the seconds are zero-padded to two digits.
		return totalSeconds / 60 + ":" + String.format("%02d", totalSeconds % 60);
	}

	private void drawFlair(float x, float y, float width, float height, String seriesId, long now) {
		// theme changes cross-fade over FLAIR_SWAP_MS
		float t = seriesChangedAt == Long.MIN_VALUE
			? 1
			: Mth.m_14036_((now - seriesChangedAt) / (float) CrystalWorkbenchMotion.FLAIR_SWAP_MS, 0, 1);
		canvas.pushClip(x, y, width, height);
		// a changing theme also slides: the old scene rides up and out as the
		// new one settles up into place from below
		if (t < 1 && previousSeries != null) {
			canvas.pushOpacity(1 - t);
			float rideOut = Math.round(Easing.EASE_OUT_CUBIC.calc(t) * 4);
			drawFlairScene(x, y - rideOut, width, height, previousSeries, now);
			canvas.popOpacity();
		}
		// With no previous series the new scene draws at full opacity and does not slide, since
		// rideIn is then 0.
		canvas.pushOpacity(t < 1 && previousSeries != null ? t : 1);
		float rideIn = Math.round((1 - Easing.EASE_OUT_CUBIC.calc(t)) * (previousSeries != null ? 6 : 0));
		drawFlairScene(x, y + rideIn, width, height, seriesId, now);
		canvas.popOpacity();

		// side fades, the flair dissolves into its left and right edges rather than hard-cutting
		for (int column = 0; column < EDGE_FADE; column++) {
			float fade = (1 - column / (float) EDGE_FADE) * 0.85f;
			canvas.fill(x + column, y, 1, height, 0x000000, fade);
			canvas.fill(x + width - 1 - column, y, 1, height, 0x000000, fade);
		}
		canvas.popClip();

		// The hover tooltip is attached only when the id still names a known series.
		var series = ThemeSeries.byId(seriesId).orElse(null);
		if (series != null) {
			input.hit(canvas, "flair:summary", x, y, width, height).tooltip(() -> {
				var lines = new ArrayList<Component>(AugmentItem.seriesText(series));
				lines.add(CrystalWorkbenchScreen.colored("Its floor, wall and accent blocks and its particles", NONE_RGB));
				return lines;
			});
		}
	}

	/**
	 * Draws a theme's wall, floor and particles in the [x, y, width, height]
	 * box; the floor sits at the wall's foot and the particles rise from it.
	 */
	void drawFlairScene(float x, float y, float width, float height, String seriesId, long now) {
		// An id naming no series draws nothing.
		var series = ThemeSeries.byId(seriesId).orElse(null);
		if (series == null) {
			return;
		}
		double seconds = now / 1000.0;
		// A shift of 0..7 pixels that repeats every tile, so the wall loop never needs more than
		// one extra tile on the left.
		int patternShift = (int) Math.round(seconds * WALL_RATE) % TILE;
		double floorScroll = seconds * FLOOR_RATE; // faster than the wall

		// With height 18 the wall row starts at y + 1 and the floor row at y + 10, leaving one
		// pixel between them.
		float wallTop = y + height - TILE * 2 - 1;
		float floorTop = y + height - TILE;

		var wallSprite = sprite(series.wallTexture());
		var floorSprite = sprite(series.floorTexture());
		var accentSprite = sprite(series.accentTexture());

		if (wallSprite != null) {
			canvas.pushOpacity(WALL_ALPHA);
			for (float xx = x - patternShift; xx < x + width; xx += TILE) {
				tile(wallSprite, xx, wallTop);
			}
			// the wall keeps receding behind the floor
			canvas.fill(x, wallTop, width, TILE, 0x000000, WALL_SHADE);
			canvas.popOpacity();
		}

		// firstTile is the scroll position in whole tiles, so each drawn column keeps a fixed
		// index and its accent travels with it; a scroll of 21 gives tile 2 and a shift of 5
		// pixels.
		long firstTile = (long) Math.floor(floorScroll / TILE);
		int floorShift = (int) Math.round(floorScroll % TILE);
		int column = 0;
		for (float xx = x - floorShift; xx < x + width; xx += TILE, column++) {
			long world = firstTile + column;
			// sparse deterministic accents scroll with the floor
			boolean accent = Math.floorMod(Math.floorMod(world * 7919L, 97L), ACCENT_EVERY) == 0;
			var sprite = accent && accentSprite != null ? accentSprite : floorSprite;
			if (sprite != null) {
				tile(sprite, xx, floorTop);
			}
		}
		canvas.fill(x, floorTop, width, 1, 0xFFFFFF, FLOOR_SHINE_ALPHA);

		// ambient motes on fixed seeded tracks, so they drift instead of flickering
		int particle = particleColour(series);
		for (int mote = 0; mote < PARTICLES; mote++) {
			// Each mote's seed depends only on its index, masked to 32 bits, so its track is the
			// same every frame.
			long seed = (mote * 2654435761L) & 0xFFFFFFFFL;
			// seed % 100 / 160 adds up to 0.61875, so speeds fall between 3.6 and about 7.3 pixels
			// per second.
			double speed = PARTICLE_SPEED * (0.6 + seed % 100 / 160.0);
			// The seed offsets each mote's start, and the modulo wraps it back to the floor after
			// it rises the full height.
			double rise = (seconds * speed + (seed % 997) / 997.0 * height) % height;
			// The column comes from the seed's upper bits within the width, plus a sine sway of at
			// most 1.5 pixels; Math.max keeps the divisor at least 1 for a zero width.
			float px = x + (seed >>> 8) % Math.max(1, (long) width) + Math.round(Math.sin(seconds * 1.3 + mote) * 1.5);
			float py = y + height - 1 - (float) rise;
			// A mote fades linearly as it rises, fully visible at the bottom and invisible at the
			// top.
			float fade = Mth.m_14036_(1 - (float) rise / height, 0, 1);
			canvas.fill(Math.round(px), Math.round(py), 1, 1, particle, fade * 0.9f);
		}
	}

	private void tile(TextureAtlasSprite sprite, float x, float y) {
		var pose = canvas.pose();
		pose.m_85836_();
		pose.m_85837_(x, y, 0);
		pose.m_85841_(0.5f, 0.5f, 1);
		// A 16 by 16 sprite under the half scale fills one TILE-sized square.
		canvas.atlasSpriteTiled(sprite, 0, 0, 16, 16, IconLook.NORMAL);
		pose.m_85849_();
	}

	@Nullable
	private static TextureAtlasSprite sprite(@Nullable ResourceLocation id) {
		// A null id yields no sprite, and each caller skips drawing when the sprite is null.
		return id == null ? null : Minecraft.m_91087_()
			.m_91258_(InventoryMenu.f_39692_)
			.apply(id);
	}

	/** Known particles get a fitting colour, others a lightened theme colour. */
	private static int particleColour(ThemeSeries series) {
		if (series.particle() != null) {
			var mapped = PARTICLE_COLOURS.get(series.particle().toString());
			if (mapped != null) {
				return mapped;
			}
		}
		// Unmapped or absent particles use the theme colour mixed 40 percent toward white.
		return ColorUtil.mixRgb(series.color(), 0xFFFFFF, 0.4f);
	}
}
