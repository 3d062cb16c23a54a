package selnenor.vault.client.gui.screen.block.crystal;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The info panel of the crystal workbench: a black inset box of wrapped lines, with an
 * optional flair strip at its bottom.
 */
final class CrystalInfoBox {

    /** The least height the text area takes. */
    private static final int MIN_HEIGHT = 40;
    /** Height of a {@link Gap} row. */
    private static final int GAP = 4;
    /** Size of a row icon. */
    private static final int ICON = 8;
    /** Number of pips in a bar. */
    private static final int PIPS = 5;
    /**
     * A bar is 5 × (9 + 1) − 1 = 49 px wide; the last pip has no trailing gap.
     */
    private static final int PIP_WIDTH = 9;
    private static final int PIP_HEIGHT = 5;
    private static final int PIP_GAP = 1;
    /** Colour of an unfilled pip. */
    private static final int PIP_EMPTY_RGB = 0x2B2B2B;
    /** Rate of the spring that eases the bar fill. */
    private static final float FILL_RATE = 10f;
    /** The pip's top edge is mixed toward white, the bottom edge toward black. */
    private static final float BRIGHTEN = 0.35f;
    private static final float SHADE = 0.30f;

    private CrystalInfoBox() {
    }

    /** One row of the box. */
    sealed interface Line permits Text, Gap, Bar {
    }

    /** A text row, wrapped to the box width, with an optional indent and icon. */
    record Text(String text, int rgb, int indent, @Nullable TextureAtlasRegion icon) implements Line {
        Text(String text, int rgb) {
            this(text, rgb, 0, null);
        }
    }

    /** Blank space between sections. */
    record Gap() implements Line {
    }

    /**
     * A bar row: optional icon and a label, then a row of pips filled to {@code value} (0 to 1).
     * The value eases through a spring, so a level change fills in rather than snapping.
     */
    record Bar(String key, @Nullable ResourceLocation icon, String label, double value, int rgb,
               Supplier<List<Component>> tooltip) implements Line {
    }

    /** Draws into the flair strip at the bottom of the box. */
    @FunctionalInterface
    interface FlairHook {
        void draw(float x, float y, float width, float height);
    }

    static float draw(OptionsCanvas canvas, OptionsInput input, List<Line> lines, @Nullable FlairHook flair) {
        // The default flair strip is 18 px, with a text area of at least 40 px.
        return draw(canvas, input, lines, flair, 18, MIN_HEIGHT);
    }

    /**
     * @param minTextHeight the least height the text takes before the flair strip is added below it
     */
    static float draw(OptionsCanvas canvas, OptionsInput input, List<Line> lines,
                      @Nullable FlairHook flair, int flairHeight, int minTextHeight) {
        // The box always starts at (187, 8) and is always 146 px wide.
        float x = 187.0F;
        float y = 8.0F;
        float width = 146.0F;
        // Wrap up front so the height below counts the lines the flow will actually draw.
        float wrapWidth = width - 8.0F;
        List<Line> wrapped = new ArrayList<>();
        for (Line line : lines) {
            if (line instanceof Text text) {
                // Only the first line of a wrapped row carries the icon.
                boolean first = true;
                for (String part : canvas.wrap(text.text(), Math.round(wrapWidth - text.indent()))) {
                    wrapped.add(new Text(part, text.rgb(), text.indent(), first ? text.icon() : null));
                    first = false;
                }
            } else {
                wrapped.add(line);
            }
        }
        float textHeight = 6.0F;
        for (Line line : wrapped) {
            // Text and bar rows take 10 px and gaps take 4. The 6 covers 4 px of top padding and 2
            // px of bottom padding. Three rows and a gap give 6 + 30 + 4 = 40, the minimum.
            textHeight += line instanceof Gap ? GAP : 10;
        }
        // The strip height plus a 1 px border and 2 px of space above it. A strip of 18 gives 21,
        // so a 40 px text area makes a 61 px box.
        float flairRoom = flair == null ? 0.0F : flairHeight + 1 + 2;
        float height = Math.max(textHeight, minTextHeight) + flairRoom;
        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, y, width, height);
        // The flair strip sits at the bottom of the box, clipped to it.
        if (flair != null) {
            // The strip ends 1 px above the box bottom: a box spanning 8..69 with an 18 px strip
            // puts the strip at 50..68.
            float flairY = y + height - flairHeight - 1.0F;
            canvas.pushClip(x + 1.0F, flairY, width - 2.0F, flairHeight);
            flair.draw(x + 1.0F, flairY, width - 2.0F, flairHeight);
            canvas.popClip();
        }
        float cursor = y + 4.0F;
        float left = x + 4.0F;
        for (Line line : wrapped) {
            if (line instanceof Gap) {
                cursor += GAP;
                continue;
            }
            if (line instanceof Bar bar) {
                drawBar(canvas, input, bar, left, cursor, wrapWidth);
            } else if (line instanceof Text text) {
                if (text.icon() != null) {
                    // Icon rows use indent 11, which leaves an 8 px icon plus 3 px of space, the
                    // same as bar labels.
                    canvas.sprite(text.icon(), left, cursor, ICON, ICON);
                }
                canvas.text(text.text(), left + text.indent(), cursor, text.rgb(), true);
            }
            cursor += 10;
        }
        // The bottom edge of the box, e.g. 8 + 61 = 69.
        return y + height;
    }

    private static void drawBar(OptionsCanvas canvas, OptionsInput input, Bar bar, float x, float y, float width) {
        float labelX = x;
        if (bar.icon() != null) {
            canvas.texture(bar.icon(), x, y, ICON, ICON);
            labelX += ICON + 3;
        }
        // Label in grey next to an icon, white without one.
        canvas.text(bar.label(), labelX, y,
                bar.icon() != null ? 0xAAAAAA : 0xFFFFFF, true);
        // The pips are right-aligned in the row.
        float pipsWidth = PIPS * (PIP_WIDTH + PIP_GAP) - PIP_GAP;
        // The pips are right-aligned: with left 191 and width 138 they start at 191 + 138 − 49 =
        // 280.
        float startX = x + width - pipsWidth;
        float top = y + 1.0F;
        // The target is value × PIPS, so a value of 0.5 fills 2.5 pips. The spring is keyed per
        // bar key, so each bar eases on its own.
        float fill = input.spring("mobfill:" + bar.key(), (float) (bar.value() * PIPS), FILL_RATE);
        for (int pip = 0; pip < PIPS; pip++) {
            float pipX = startX + pip * (PIP_WIDTH + PIP_GAP);
            // The whole pip in the empty colour first.
            canvas.fill(pipX, top, PIP_WIDTH, PIP_HEIGHT, PIP_EMPTY_RGB);
            // Each pip fills from its left edge by its share of the fill level.
            float part = Mth.m_14036_(fill - pip, 0.0F, 1.0F);
            if (part <= 0.0F) {
                continue;
            }
            // Any positive share shows at least 1 px; a half share rounds 4.5 up to 5 px.
            float filled = Math.max(1, Math.round(PIP_WIDTH * part));
            canvas.fill(pipX, top, filled, PIP_HEIGHT, bar.rgb());
            // Top highlight and bottom shadow, only on the filled part.
            canvas.fill(pipX, top, filled, 1.0F, ColorUtil.mixRgb(bar.rgb(), 0xFFFFFF, BRIGHTEN));
            canvas.fill(pipX, top + PIP_HEIGHT - 1.0F, filled, 1.0F, ColorUtil.mixRgb(bar.rgb(), 0x000000, SHADE));
        }
        // The hit area covers the whole row, 10 px tall and starting 1 px above it.
        input.hit(canvas, "mobbar:" + bar.key(), x, y - 1.0F, width, 10.0F).tooltip(bar.tooltip());
    }
}
