/*
 * Turns a CoreLine into tooltip text and colours, choosing a form by the line's kind: colour
 * lines, income lines (Harvest and Bounty), and rank lines that fall to the gear grade marks.
 * shortLabel gives a plain string and headline a styled component. Both test isColour before
 * isIncome, so a kind that answered both would be treated as a colour line. Rank lines take their
 * sign, ink and shimmer from ModifierCategoryTooltip and pass only whether the kind is LEGENDARY,
 * so any other rank reads as the greater grade. Stat names and stat colours come from
 * DeckCardValues.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.card.CardEntry;
import selnenor.vault.gear.tooltip.ModifierCategoryTooltip;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

/**
 * How a {@link CoreLine} reads on a tooltip.
 */
public final class CoreLineText {

    /** The neutral colour of an income reward line. */
    public static final int INCOME_INK = 0xAAAAAA;

    private static final DecimalFormat FACTOR = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private CoreLineText() {
    }

    /** The colour a rank mark takes. */
    public static int rankInk(CoreLine.Kind kind) {
        // Any kind other than LEGENDARY gets the non-legendary colour, and that includes colour
        // and income kinds.
        return ModifierCategoryTooltip.gradeSignRgb(kind == CoreLine.Kind.LEGENDARY);
    }

    /** How high the rank mark is shifted for its gradient to cycle. */
    public static float rankShimmerLift(CoreLine.Kind kind) {
        return ModifierCategoryTooltip.gradeShimmerLift(kind == CoreLine.Kind.LEGENDARY);
    }

    /** The gear grade sign for this rank. */
    public static String rankMark(CoreLine.Kind kind) {
        return ModifierCategoryTooltip.gradeSign(kind == CoreLine.Kind.LEGENDARY);
    }

    /**
     * Prefixes the factor with x, so 1.5 reads "x1.5" and 2.0 reads "x2"; Locale.ROOT keeps a dot
     * as the decimal mark on every client.
     */
    public static String factorText(double factor) {
        return "x" + FACTOR.format(factor);
    }

    /**
     * A Harvest line is a reduction and a Bounty line an increase.
     */
    public static String incomeText(CoreLine line) {
        // The value is a fraction, so a Harvest value of 0.25 becomes 25 and reads "-25% Resource
        // card requirement". Colour and rank kinds throw, so callers must test isIncome first.
        return switch (line.kind()) {
            case HARVEST -> "-" + Math.round(line.value() * 100f) + "% Resource card requirement";
            case BOUNTY -> "+" + line.crateTiers() + " Crate Tiers with at least " + line.resourceCards() + " Resource Cards";
            default -> throw new IllegalArgumentException("Not an income line: " + line.kind());
        };
    }

    public static String colourText(CoreLine line) {
        // Throws if a colour-kind line has no colour. The value is rounded to a whole percent, so
        // 0.125 reads "+13%".
        CardEntry.Color colour = Objects.requireNonNull(line.colour());
        return colour.getColoredText().getString() + " cards +" + Math.round(line.value() * 100f) + "%";
    }

    /**
     * Colour lines take their card colour, income lines read as neutral, and rank lines are
     * coloured like their gear grade.
     */
    public static int lineInk(CoreLine line) {
        // Uses the same order as shortLabel and headline: colour is checked first, then income,
        // and every other kind is taken as a rank.
        if (line.kind().isColour()) return Objects.requireNonNull(line.colour()).getRgb();
        if (line.kind().isIncome()) return INCOME_INK;
        return rankInk(line.kind());
    }

    /**
     * A one-line plain text label for the line.
     */
    public static String shortLabel(CoreLine line) {
        if (line.kind().isColour()) return colourText(line);
        if (line.kind().isIncome()) return incomeText(line);
        // A rank line must carry an attribute id or this throws; it reads as the grade sign, a
        // space, and the stat name.
        return rankMark(line.kind()) + " " + DeckCardValues.statName(Objects.requireNonNull(line.attribute()));
    }

    public static MutableComponent headline(CoreLine line) {
        if (line.kind().isColour()) {
            // Colour and income headlines use the same strings as shortLabel, each given one
            // colour: the card colour or INCOME_INK.
            return new TextComponent(colourText(line)).m_130948_(Style.f_131099_.m_178520_(lineInk(line)));
        }
        if (line.kind().isIncome()) {
            return new TextComponent(incomeText(line)).m_130948_(Style.f_131099_.m_178520_(INCOME_INK));
        }
        String attribute = Objects.requireNonNull(line.attribute());
        // The stat name takes the stat's own colour and is then handed to the gear tooltip helper
        // for the Legendary or Greater treatment.
        MutableComponent name = new TextComponent(DeckCardValues.statName(attribute))
                .m_130948_(Style.f_131099_.m_178520_(DeckCardValues.statColour(attribute)));
        // Uses the gear modifier marks for the rank.
        return line.kind() == CoreLine.Kind.LEGENDARY
                ? ModifierCategoryTooltip.modifyLegendaryTooltip(name)
                : ModifierCategoryTooltip.modifyGreaterTooltip(name);
    }

    /**
     * The requirement text, followed by the progress count when one is given.
     */
    public static MutableComponent requirement(CoreLine line, @Nullable CoreRequirement.Progress progress) {
        // The line must carry a requirement, or this throws.
        MutableComponent text = new TextComponent(Objects.requireNonNull(line.requirement()).text())
                .m_130940_(ChatFormatting.GRAY);
        // Without progress, only the grey requirement text is returned.
        if (progress == null) return text;
        // The count is green when met and red otherwise. For example, a floor of 3 with 5 cards
        // shows "(3/3)" in green, because shownHave caps a floor at the need.
        return text.m_7220_(new TextComponent(" (" + progress.shownHave() + "/" + progress.need() + ")")
                .m_130940_(progress.met() ? ChatFormatting.GREEN : ChatFormatting.RED));
    }
}
