/*
 * Works out what a deck stat card is worth and how that value is shown. A value starts from the
 * gear catalogue's affix line for the stat's configured affix at a clamped level. It is then
 * scaled by the deck rules' share for the stat, the card share of a line and the tier share. It is
 * shown through the stat's gear attribute reader, by building an attribute instance from the
 * card's GearCardModifier. Rank factors, caps and growth are always read at the level cap, while
 * card values take their level from the caller. Stats whose reader rounds, or whose values are
 * integers or longs, count as whole-number stats; this changes both how their values print and how
 * row totals round.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.config.card.DeckRulesConfig;
import selnenor.vault.config.gear.GearCatalogueConfig;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardStatValues;
import selnenor.vault.core.card.modifier.card.GearCardModifier;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.reader.DecimalModifierReader;
import selnenor.vault.gear.reader.IncreasedPercentageReader;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.SidedHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Card values and their display text, read from the deck rules and gear catalogue configs.
 */
public final class DeckCardValues {

    /**
     * The card group that marks a foil card.
     */
    public static final String FOIL_GROUP = "Foil";

    /**
     * Finds the first run of digits in a reader's value text, which cardValueOnly then replaces.
     */
    private static final Pattern WHOLE_NUMBER = Pattern.compile("\\d+");

    /**
     * Keeps at most one decimal and drops a trailing zero: 2.0 prints "2" and 2.5 prints "2.5".
     */
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * The precision a row total is rounded to before it is rounded up.
     */
    private static final double WHOLE_ROW_PRECISION = 10_000.0;

    private DeckCardValues() {
    }

    /**
     * Clamps a level to the gear catalogue's range.
     */
    public static int clampLevel(int level) {
        // Negative levels become 0 and levels over the cap become the cap, so with a cap of 100, a
        // level of 120 gives 100.
        return Math.max(0, Math.min(level, ModConfigs.GEAR_CATALOGUE.getLevelCap()));
    }

    /**
     * The client player's level, or the level cap when there is no client player.
     */
    public static int viewerLevel() {
        Player viewer = SidedHelper.getClientPlayer();
        // With no client player the level cap is used, so values read as their top-level figures.
        return viewer == null ? levelCap() : clampLevel(SidedHelper.getVaultLevel(viewer));
    }

    public static int levelCap() {
        return ModConfigs.GEAR_CATALOGUE.getLevelCap();
    }

    private static DeckRulesConfig.Line lineOf(String attributeId) {
        // Every stat a card uses must have a deck rules line. A missing line throws rather than
        // giving a zero value.
        return ModConfigs.DECK_RULES.getLine(attributeId).orElseThrow(
                () -> new IllegalStateException("card/deck_rules has no line for " + attributeId));
    }

    public static GearCatalogueConfig.AffixLine affixLineAt(String attributeId, int level) {
        // The catalogue line is chosen by the affix named in the deck rules line, not by the
        // attribute id itself.
        return ModConfigs.GEAR_CATALOGUE.affixLineAt(lineOf(attributeId).getAffix(), clampLevel(level));
    }

    /** The top normal roll at this level, scaled by this stat's share of the row. */
    public static double fullRowAt(String attributeId, int level) {
        double share = lineOf(attributeId).getShare();
        // For example, a top normal roll of 10 with a share of 0.5 gives a full row of 5.
        return affixLineAt(attributeId, level).topNormalRoll() * share;
    }

    /** The value of one card for this stat at {@code tier}, at {@code level}'s row. */
    public static double cardBase(String attributeId, int tier, int level) {
        // Continuing that example, a card share of 0.2 and a tier share of 1 give a card worth 5 ×
        // 0.2 × 1 = 1.
        return fullRowAt(attributeId, level)
                * ModConfigs.DECK_RULES.getCardShareOfLine()
                * ModConfigs.DECK_RULES.getTierShare(tier);
    }

    public static double lineFactor(String attributeId, CoreLine.Kind kind) {
        // Read at the level cap whatever the viewer's level, so a rank factor does not change with
        // level.
        GearCatalogueConfig.AffixLine line = affixLineAt(attributeId, levelCap());
        double factor = kind == CoreLine.Kind.LEGENDARY ? line.legendaryMultiplier() : line.greaterMultiplier();
        // A NaN multiplier in the catalogue falls back to the deck rules' greater or legendary
        // fallback.
        if (!Double.isNaN(factor)) return factor;
        return kind == CoreLine.Kind.LEGENDARY ? ModConfigs.DECK_RULES.getLegendaryFallback() : ModConfigs.DECK_RULES.getGreaterFallback();
    }

    /** The affix cap at the level cap. */
    public static double capOf(String attributeId) {
        return affixLineAt(attributeId, levelCap()).cap();
    }

    public static boolean growsWithLevel(String attributeId) {
        return affixLineAt(attributeId, levelCap()).growsWithLevel();
    }

    /**
     * Foil is read off the card's group.
     */
    public static boolean isFoil(Card card) {
        return card.hasGroup("Foil");
    }

    /**
     * The configured foil bonus for foil cards, zero otherwise.
     */
    public static double foilBonus(Card card) {
        return isFoil(card) ? ModConfigs.DECK_RULES.getFoilBonus() : 0.0;
    }

    public static Optional<GearCardModifier<?>> gearModifierOf(Card card) {
        // Only the first gear modifier among the entries counts. A card with none gets empty
        // displays further down.
        for (CardEntry entry : card.getEntries()) {
            if (entry.getModifier() instanceof GearCardModifier<?> gear) {
                return Optional.of(gear);
            }
        }
        return Optional.empty();
    }

    public static VaultGearAttribute<?> attribute(String attributeId) {
        // An id that parses but names no registered attribute throws here.
        VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(ResourceLocation.parse(attributeId));
        if (attribute == null) throw new IllegalStateException("Unknown card stat attribute " + attributeId);
        return attribute;
    }

    /**
     * A percent stat whose reader name is shared by another deck stat gets a "%" suffix so the
     * two read apart.
     */
    public static String statName(String attributeId) {
        VaultGearModifierReader<?> reader = attribute(attributeId).getReader();
        String name = reader.getModifierName();
        if (!isPercentReader(reader)) return name;
        // Every other deck rules line is resolved through attribute, so an unknown id anywhere in
        // the lines makes this throw. When another stat shares the reader name "Name", this stat
        // reads "Name %".
        boolean twin = ModConfigs.DECK_RULES.getLines().keySet().stream()
                .anyMatch(id -> !id.equals(attributeId)
                        && attribute(id).getReader().getModifierName().equals(name));
        return twin ? name + " %" : name;
    }

    private static boolean isPercentReader(VaultGearModifierReader<?> reader) {
        return reader instanceof IncreasedPercentageReader
                || reader instanceof DecimalModifierReader.Percentage;
    }

    public static int statColour(String attributeId) {
        return attribute(attributeId).getReader().getRgbColor();
    }

    public static Optional<VaultGearAttributeInstance<?>> instanceOf(Card sampleCard, double value) {
        Optional<GearCardModifier<?>> gear = gearModifierOf(sampleCard);
        // Empty when the card has no gear modifier or the modifier has no value at the card's
        // tier.
        return gear.flatMap(modifier -> instanceOf(modifier, sampleCard.getTier(), value));
    }

    public static <T> Optional<VaultGearAttributeInstance<?>> instanceOf(GearCardModifier<T> gear, int tier, double value) {
        return gear.findValue(tier).map(sample -> CardStatValues.withNumber(gear.getAttribute(), sample, value));
    }

    /**
     * Rendered as a {@link VaultGearModifier.AffixType#PREFIX}; empty when the reader shows
     * nothing.
     */
    public static <T> MutableComponent display(VaultGearAttributeInstance<T> instance) {
        MutableComponent display = instance.getAttribute().getReader()
                .getDisplay(instance, VaultGearModifier.AffixType.PREFIX);
        // A null display becomes an empty component, so callers can always append to the result.
        return display == null ? new TextComponent("") : display;
    }

    /**
     * Whole-number stats show their value to one decimal, followed by the stat name in the
     * stat's colour; other stats use the reader's own display.
     */
    public static MutableComponent cardDisplayOf(Card card, double value) {
        if (!isWholeNumberStat(card)) return displayOf(card, value);
        // The whole-number check only passes when a gear modifier exists, so the empty fallback is
        // never reached here.
        String attribute = gearModifierOf(card).map(GearCardModifier::getAttributeKey).orElse("");
        return new TextComponent(cardValueOnly(card, value).getString() + " " + statName(attribute))
                .m_130948_(Style.f_131099_.m_178520_(statColour(attribute)));
    }

    /**
     * The reader's value text; for whole-number stats the first number in it is replaced by
     * the value to one decimal.
     */
    public static MutableComponent cardValueOnly(Card card, double value) {
        MutableComponent rounded = valueOnly(card, value);
        if (!isWholeNumberStat(card)) return rounded;
        String text = rounded.getString();
        Matcher number = WHOLE_NUMBER.matcher(text);
        // If the reader's text holds no digits, it is kept as is.
        if (!number.find()) return rounded;
        // The absolute value is used because any sign stays in the text around the number: "+12"
        // with a value of 12.5 becomes "+12.5", and "-3" with a value of -3.5 becomes "-3.5".
        String decimal = ONE_DECIMAL.format(Math.abs(value));
        return new TextComponent(text.substring(0, number.start()) + decimal + text.substring(number.end()));
    }

    /**
     * A stat is whole-number when its reader rounds or its values are integers or longs.
     */
    private static boolean isWholeNumberStat(Card card) {
        // A rounding reader counts whatever its value type. Otherwise the boxed value at the
        // card's tier decides. A card without a gear modifier or a value at its tier is never a
        // whole-number stat.
        return gearModifierOf(card).map(gear ->
                gear.getAttribute().getReader() instanceof DecimalModifierReader.Round
                        || gear.findValue(card.getTier())
                        .map(value -> value instanceof Integer || value instanceof Long)
                        .orElse(false)).orElse(false);
    }

    /**
     * The value as the reader formats it, without the stat name.
     */
    public static MutableComponent valueOnly(Card sampleCard, double value) {
        // A card without a gear modifier or a value gives an empty component rather than throwing.
        return instanceOf(sampleCard, value).map(DeckCardValues::valueDisplay).orElseGet(() -> new TextComponent(""));
    }

    /**
     * For whole-number stats, the row total rounded up to a whole number; other stats pass
     * through unchanged.
     */
    public static double rowTotalOf(Card sampleCard, double total) {
        // For example, 12.3 becomes 13, while 12.000000001 is first rounded to 12.0 and stays 12
        // instead of rising to 13.
        if (!isWholeNumberStat(sampleCard)) return total;
        // Cleaned to ten thousandths before the ceiling so floating point noise does not round up.
        return Math.ceil(Math.round(total * WHOLE_ROW_PRECISION) / WHOLE_ROW_PRECISION);
    }

    private static <T> MutableComponent valueDisplay(VaultGearAttributeInstance<T> instance) {
        // Unlike display, this shows only the value, without the prefix form or the stat name.
        return instance.getAttribute().getReader().getValueDisplay(instance.getValue());
    }

    public static MutableComponent displayOf(Card sampleCard, double value) {
        // Uses the same empty fallback as valueOnly, but returns the full prefix display.
        return instanceOf(sampleCard, value).map(DeckCardValues::display).orElseGet(() -> new TextComponent(""));
    }
}
