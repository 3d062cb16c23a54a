package selnenor.vault.client.gui.screen.stats;

import selnenor.vault.client.gui.helper.Easing;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

/**
 * Styled-text helpers: flattening a {@link FormattedText} to its styled parts,
 * ellipsising one to a pixel width, recolouring every part, and scrambling one.
 */
final class StatListRichText {

    private static final String ELLIPSIS = "...";

    /** One styled slice of a line. */
    record Run(String text, Style style) {

        /** The slice's colour, or {@code fallbackRgb} when it carries none. */
        int color(int fallbackRgb) {
            TextColor color = this.style.m_131135_();
            return color == null ? fallbackRgb : color.m_131265_();
        }
    }

    private StatListRichText() {
    }

    static List<Run> runs(FormattedText text) {
        List<Run> out = new ArrayList<>();
        // Empty parts are skipped, so no Run ever has empty text.
        text.m_7451_((style, part) -> {
            if (!part.isEmpty()) {
                out.add(new Run(part, style));
            }
            return Optional.empty();
        }, Style.f_131099_);
        return out;
    }

    static Component join(List<Run> runs) {
        // Each run is rebuilt as its own component carrying its style, so the joined line keeps
        // every part's styling.
        MutableComponent out = new TextComponent("");
        for (Run run : runs) {
            out.m_7220_(new TextComponent(run.text()).m_130948_(run.style()));
        }
        return out;
    }

    /**
     * Ellipsised to {@code maxWidth} — or the line itself when it already fits.
     */
    static Component fit(Font font, Component text, int maxWidth) {
        if (font.m_92852_(text) <= maxWidth) {
            return text;
        }
        // Room for the ellipsis is taken off before cutting. The width passed never goes below 0.
        FormattedText cut = font.m_92854_(text, Math.max(0, maxWidth - font.m_92895_(ELLIPSIS)));
        List<Run> runs = runs(cut);
        // The ellipsis takes the last part's style so it matches the text it follows. With nothing
        // left, it gets the empty style.
        Style style = runs.isEmpty() ? Style.f_131099_ : runs.get(runs.size() - 1).style();
        runs.add(new Run(ELLIPSIS, style));
        return join(runs);
    }

    /**
     * {@code text} with every part's colour passed through {@code recolour}; parts
     * without a colour start from {@code fallbackRgb}.
     */
    static Component recoloured(Component text, IntUnaryOperator recolour, int fallbackRgb) {
        List<Run> out = new ArrayList<>();
        for (Run run : runs(text)) {
            // Uncoloured parts start from fallbackRgb, so every output part carries an explicit
            // colour.
            out.add(new Run(run.text(),
                    run.style().m_131148_(TextColor.m_131266_(recolour.applyAsInt(run.color(fallbackRgb))))));
        }
        return join(out);
    }

    /**
     * {@code text} partly scrambled: spaces and positions kept, the leading characters
     * revealed as {@code progress} grows and the rest drawn from the scramble glyphs.
     * Outside 0..1 the text is returned as it is. {@code seedBase} keeps different
     * texts from scrambling alike.
     */
    static Component scrambled(Component text, float progress, long nowMs, int seedBase) {
        if (progress >= 1.0F || progress < 0.0F) {
            return text;
        }
        List<Run> parts = runs(text);
        int total = 0;
        for (Run run : parts) {
            total += run.text().length();
        }
        // revealed counts characters across all runs, so the reveal crosses run boundaries left to
        // right. For example, an eased value of 0.5 over 8 characters reveals 4.
        int revealed = Mth.m_14143_(Easing.EASE_OUT_CUBIC.calc(progress) * total);
        // The glyphs change only once per 45 ms bucket. floorDiv keeps the buckets even for
        // negative times.
        long step = Math.floorDiv(nowMs, StatListMotion.SCRAMBLE_STEP_MS);
        String glyphs = StatListMotion.SCRAMBLE_GLYPHS;

        List<Run> out = new ArrayList<>();
        int seen = 0;
        for (Run run : parts) {
            StringBuilder builder = new StringBuilder(run.text().length());
            for (int i = 0; i < run.text().length(); i++) {
                char raw = run.text().charAt(i);
                // Spaces stay in place. seen still counts them, so glyph positions stay aligned
                // with the original text.
                if (seen < revealed || raw == ' ') {
                    builder.append(raw);
                } else {
                    // The same step, position and seed always draw the same glyph. floorMod keeps
                    // the index within the glyph string even when the sum is negative.
                    int pick = (int) Math.floorMod(step * 31L + seen * 17L + seedBase * 7L, (long) glyphs.length());
                    builder.append(glyphs.charAt(pick));
                }
                seen++;
            }
            out.add(new Run(builder.toString(), run.style()));
        }
        return join(out);
    }

}
