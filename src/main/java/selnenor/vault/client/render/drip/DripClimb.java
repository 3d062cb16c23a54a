package selnenor.vault.client.render.drip;

import selnenor.vault.client.util.color.ColorUtil;

import java.awt.Color;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The vault gem climb: colour stops by level, each leaning slightly toward the next.
 */
@OnlyIn(Dist.CLIENT)
final class DripClimb {

    /**
     * How much of the next gem's hue leans in just before its level is reached.
     */
    private static final float HINT_OF_THE_NEXT = 0.12f;

    /**
     * Below this saturation a colour is far enough into grey that its hue is meaningless,
     * so such colours are mixed in RGB instead.
     */
    private static final float GREY_SATURATION = 0.12f;

    private static final int RGB_MASK = 0xFFFFFF;

    private static final List<Stop> STOPS = List.of(new Stop("Vault Gold", 1, 0xF5BD00, 0.0f),
            new Stop("Larimar", 4, 0x0DFDEF, 0.0f), new Stop("Benitoite", 7, 0x3A72FF, 0.0f),
            new Stop("Alexandrite", 10, 0xFE04B2, 0.0f), new Stop("Painite", 13, 0xFF2600, 0.0f),
            new Stop("Black Opal", 16, 0xFF64E6, 0.0f), new Stop("Echo", 18, 0x8A2BFF, 0.0f),
            new Stop("Prismatic", 20, 0xFFFFFF, 1.0f));

    record Stop(String name, int level, int rgb, float prismatic) {}

    record Colour(String stopName, int rgb, float prismatic) {}

    private DripClimb() {}
    /**
     * The climb's stops, lowest level first.
     */
    static List<Stop> stops() {
        return STOPS;
    }

    /**
     * The colour at a level: the highest stop reached, leaning toward the next one.
     *
     * @return the colour, or empty below the first stop.
     */
    static Optional<Colour> colourAt(int level) {
        if (level < STOPS.get(0).level()) {
            return Optional.empty();
        }
        int index = 0;
        // STOPS is in rising level order, so the last match is the highest stop reached.
        for (int position = 0; position < STOPS.size(); position++) {
            if (level >= STOPS.get(position).level()) {
                index = position;
            }
        }
        Stop current = STOPS.get(index);
        if (index + 1 >= STOPS.size()) {
            return Optional.of(new Colour(current.name(), current.rgb(), current.prismatic()));
        }
        Stop next = STOPS.get(index + 1);
        // At level 5, between Larimar at 4 and Benitoite at 7, the hint is (5 - 4) / (7 - 4) *
        // 0.12 = 0.04. It is 0 at a stop's own level and stays below 0.12.
        float hint = (float) (level - current.level()) / (next.level() - current.level()) * HINT_OF_THE_NEXT;
        return Optional.of(new Colour(current.name(), mixHue(current.rgb(), next.rgb(), hint), current.prismatic()));
    }

    /** HSB hue and saturation at full brightness to a packed RGB int. */
    static int hueRgb(float hue, float saturation) {
        // Wraps any hue into [0, 1): 1.25 becomes 0.25 and -0.25 becomes 0.75. The mask drops the
        // alpha byte.
        return Color.HSBtoRGB(hue - (float) Math.floor(hue), saturation, 1.0f) & RGB_MASK;
    }

    /**
     * Blends two gem colours from their hue so a hint reads as the gem it leans toward.
     * One near grey gem makes its hue meaningless, so that case averages flat.
     */
    private static int mixHue(int fromRgb, int toRgb, float amount) {
        float[] from = Color.RGBtoHSB((fromRgb >> 16) & 0xFF, (fromRgb >> 8) & 0xFF, fromRgb & 0xFF, null);
        float[] to = Color.RGBtoHSB((toRgb >> 16) & 0xFF, (toRgb >> 8) & 0xFF, toRgb & 0xFF, null);
        // Prismatic white has zero saturation, so a hint toward it is mixed in RGB.
        if (from[1] < GREY_SATURATION || to[1] < GREY_SATURATION) {
            return ColorUtil.mixRgb(fromRgb, toRgb, amount);
        }
        float hueStep = to[0] - from[0];
        // This takes the shorter way round the hue circle: going from 0.9 to 0.1 is a step of
        // +0.2, not -0.8.
        if (hueStep > 0.5f) hueStep -= 1.0f;
        if (hueStep < -0.5f) hueStep += 1.0f;
        float hue = from[0] + hueStep * amount;
        return Color.HSBtoRGB(hue - (float) Math.floor(hue),
                from[1] + (to[1] - from[1]) * amount,
                from[2] + (to[2] - from[2]) * amount) & RGB_MASK;
    }
}
