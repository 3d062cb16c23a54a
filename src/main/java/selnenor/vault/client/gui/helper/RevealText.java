package selnenor.vault.client.gui.helper;

import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Reveal text: {@code **} markers flag the important parts, which shimmer
 * once revealed; the not-yet-revealed rest is shown as scrambled letters.
 */
public final class RevealText {

	/** The galactic alphabet font used for the scrambled letters. */
	private static final Style GALACTIC = Style.f_131099_
		.m_131150_(ResourceLocation.fromNamespaceAndPath("minecraft", "alt"));

	private static final String MARK = "**";
	private static final long FLICKER_STEP_MS = 70L;
	private static final int LETTER_COUNT = 26;
	private static final float SCRAMBLE_OPACITY = 0.35F;
	private static final int EDGE_BANDS = 6;
	private static final float EDGE_ALPHA = 0.3F;
	private static final int EDGE_HEIGHT = 10;

	private RevealText() {}

	/** One run of prose; marked runs are the {@code **...**} ones. */
	public record Part(String text, boolean marked) {}

	/**
	 * Splits marked prose on {@code **} into alternating plain and marked runs.
	 * An odd trailing marker simply opens one more run; empty runs are skipped.
	 */
	public static List<Part> parse(String markedText) {
		List<Part> parts = new ArrayList<>();
		// With limit -1, trailing empty pieces are kept, so odd indexes are always the text
		// between markers; "**b**c" splits into "", "b", "c".
		String[] pieces = markedText.split("\\*\\*", -1);
		for (int i = 0; i < pieces.length; i++) {
			if (!pieces[i].isEmpty()) {
				parts.add(new Part(pieces[i], i % 2 == 1));
			}
		}
		return parts;
	}

	/** The prose with its emphasis markers removed (for measuring). */
	public static String plain(String markedText) {
		return markedText.replace(MARK, "");
	}

	/**
	 * The sweep's eased progress in [0, 1]: an ease-out cubic over
	 * {@link GuiMotion#progress} of the time since {@code bornAtMs}.
	 */
	public static float progress(long bornAtMs, long now, long revealMs) {
		return Easing.EASE_OUT_CUBIC.calc(GuiMotion.progress(now - bornAtMs, revealMs));
	}

	/**
	 * Draws {@code markedText} centred on {@code centreX}: the revealed prefix
	 * in {@code rgb} with marked runs shimmering, the remaining letters
	 * scrambled at reduced opacity, and (unless motion is off) a fading edge
	 * of six 1px bands at the reveal point. Returns the right edge x.
	 */
	public static float drawCentered(OptionsCanvas canvas, String markedText, float centreX,
									 float y, int rgb, int markedBaseRgb, int markedBrightRgb, boolean shadow,
									 float reveal, int seed, long now) {

		String plain = plain(markedText);
		float width = canvas.textWidth(plain);
		// Rounded so the line starts on a whole pixel and does not blur as the centre moves.
		float x = Math.round(centreX - width / 2f);
		List<Part> parts = parse(markedText);

		// A full reveal draws everything styled, with no scramble and no edge.
		if (reveal >= 1f) {
			canvas.text(composed(parts, plain.length(), markedBaseRgb, markedBrightRgb), x, y, rgb, shadow);
			return x + width;
		}

		float revealX = x + width * Mth.m_14036_(reveal, 0f, 1f);
		int revealed = 0;
		float cursor = x;
		for (; revealed < plain.length(); revealed++) {
			float cell = canvas.textWidth(String.valueOf(plain.charAt(revealed)));
			// A character counts as revealed only once the edge passes its midpoint.
			if (cursor + cell / 2f >= revealX) {
				break;
			}
			cursor += cell;
		}

		if (revealed > 0) {
			canvas.text(composed(parts, revealed, markedBaseRgb, markedBrightRgb), x, y, rgb, shadow);
		}

		if (revealed < plain.length()) {
			canvas.pushOpacity(SCRAMBLE_OPACITY);
			// The scramble starts exactly where the revealed prefix ends, and it is drawn without
			// a shadow.
			canvas.text(scrambled(plain.substring(revealed), seed, now), cursor, y, rgb, false);
			canvas.popOpacity();
		}

		if (!GuiMotion.isOff()) {
			for (int band = 0; band < EDGE_BANDS; band++) {
				// Bands run leftward from the edge and fade out; band 0 has alpha 0.3 and band 5
				// has 0.3 * (1 - 5/6) = 0.05.
				canvas.fill(Math.round(revealX) - band, y - 1f, 1f, EDGE_HEIGHT,
					0xFFF8E0, EDGE_ALPHA * (1f - band / (float) EDGE_BANDS));
			}
		}

		return x + width;
	}

	/**
	 * Centred word-wrapped text typed on at {@code charactersPerSecond}
	 * (scaled by {@link GuiMotion#scaledMs}); shown whole when motion is off.
	 * Lines are 12px apart.
	 */
	public static void drawTypedCentered(OptionsCanvas canvas, String text, float centerX, float y,
										 int width, int rgb, long elapsedMs, int charactersPerSecond) {
		List<String> lines = canvas.wrap(text, width);
		int remaining = GuiMotion.isOff() ? text.length()
			: Math.max(0, (int) (elapsedMs * charactersPerSecond / Math.max(1L, GuiMotion.scaledMs(1000L))));

		for (String line : lines) {
			int drawn = Math.min(line.length(), remaining);
			if (drawn > 0) {
				// Centred on the full line's width so the text does not shift sideways while
				// typing.
				canvas.text(line.substring(0, drawn), centerX - canvas.textWidth(line) / 2f,
					y, rgb, true);
			}
			// Each line uses one character of budget beyond its own length, so typing pauses for
			// one step between lines.
			remaining = Math.max(0, remaining - line.length() - 1);
			y += 12f;
		}
	}

	/** The revealed prefix as a styled component: marked runs shimmered. */
	private static MutableComponent composed(List<Part> parts, int characters, int markedBaseRgb, int markedBrightRgb) {
		MutableComponent result = new TextComponent("");
		// Counted over the marker-free text, which matches the runs because parse also drops the
		// markers.
		int left = characters;
		int index = 0;
		for (Part part : parts) {
			if (left <= 0) {
				break;
			}
			String text = part.text().substring(0, Math.min(left, part.text().length()));
			result.m_7220_(part.marked()
				? ShimmerText.shimmer(text, index, markedBaseRgb, markedBrightRgb)
				: new TextComponent(text));
			left -= text.length();
			// The index counts plain characters too, so each shimmer slice keeps its phase
			// position within the whole text.
			index += text.length();
		}
		return result;
	}

	/** The hidden-letter scramble: galactic glyphs, deterministic per 70ms. */
	private static MutableComponent scrambled(String text, int seed, long now) {
		StringBuilder letters = new StringBuilder(text.length());
		long step = now / FLICKER_STEP_MS;
		for (int i = 0; i < text.length(); i++) {
			char original = text.charAt(i);
			// Non-letters stay as they are, so spaces and punctuation keep their places.
			if (!Character.isLetter(original)) {
				letters.append(original);
				continue;
			}
			// Every 70ms step shifts each letter by one. For i=2, seed=1, step=0: 14 + 13 = 27,
			// mod 26 = 1, giving 'b'. floorMod keeps negative seeds within 0..25.
			int letter = Math.floorMod(i * 7L + seed * 13L + step, LETTER_COUNT);
			letters.append((char) ('a' + letter));
		}

		return new TextComponent(letters.toString()).m_130948_(GALACTIC);
	}
}
