/*
 * Turns gear modifiers into the text of their unique effects. The unique-effects config entry,
 * found by each modifier's identifier, supplies the name and the description. RollText fills in
 * descriptions from a request holding the modifier's shown numbers, the attribute's fixed numbers
 * and, when wanted, min-max spans computed from the gear's tier configuration. The same pieces
 * feed tooltip blocks, one-line summaries, a JSON display object and tier-range lines. Tooltip
 * blocks also check the worn items for a stronger copy of the same effect, and a modifier with no
 * entry yields an empty result everywhere.
 */
package selnenor.vault.gear.unique;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.config.gear.UniqueEffectsConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.VaultGearModifier.AffixCategory;
import selnenor.vault.gear.attribute.VaultGearModifier.AffixType;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.tooltip.EffectBlockLines;
import selnenor.vault.gear.tooltip.GearTooltipViewer;
import selnenor.vault.gear.tooltip.RollText;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Looks up and renders the unique effects of gear modifiers by their modifier identifier.
 */
public final class UniqueEffects {

    /** The colour of an effect's name. */
    public static final int EFFECT_NAME_RGB = 0xE35F12;

    /** The bright end of the name shimmer. */
    private static final int EFFECT_NAME_BRIGHT_RGB = 0xFFD7B5;

    private static final int UNIQUE_SLOT_RGB = 0xB8693A;
    private static final int SEALED_RGB = 0xC2FF7A;
    private static final int LEGENDARY_RGB = 0xF1E734;

    /**
     * Passed to RollText with every request built here, so the numbers in every description share
     * one highlight tag.
     */
    private static final String ROLLED_NUMBER_COLOR_TAG = "<$uniqueHighlight>";

    private static final Style DESCRIPTION_STYLE = Style.f_131099_.m_131140_(ChatFormatting.GRAY);

    /**
     * Fixes the order in which effects are listed and searched: implicits, then prefixes, then
     * suffixes.
     */
    private static final List<AffixType> AFFIX_ORDER =
            List.of(AffixType.IMPLICIT, AffixType.PREFIX, AffixType.SUFFIX);

    private UniqueEffects() {}

    /** Whether a modifier has a unique effect entry in the config. */
    public static boolean isUniqueEffect(VaultGearModifier<?> modifier) {
        return entryOf(modifier.getModifierIdentifier()).isPresent();
    }

    public static Optional<UniqueEffectsConfig.Entry> entryOf(@Nullable ResourceLocation modifierIdentifier) {
        // While the config is null every lookup is empty, so no modifier counts as a unique effect
        // and every display method below returns empty.
        if (ModConfigs.UNIQUE_EFFECTS == null) return Optional.empty();
        return ModConfigs.UNIQUE_EFFECTS.getEntry(modifierIdentifier);
    }

    /** Whether any modifier rolled on this gear is a unique effect. */
    public static boolean hasAnyEffect(VaultGearData data) {
        for (AffixType type : AFFIX_ORDER)
            for (VaultGearModifier<?> modifier : data.getModifiers(type))
                if (isUniqueEffect(modifier)) return true;

        return false;
    }

    /** The tooltip blocks of each rolled effect, in affix order. */
    public static List<EffectBlockLines.EffectBlock> blocks(
            VaultGearData data, ItemStack stack, GearTooltipViewer viewer
    ) {
        List<EffectBlockLines.EffectBlock> blocks = new ArrayList<>();

        // Modifiers without a config entry are skipped, so the list holds only unique effects and
        // may be empty.
        for (AffixType type : AFFIX_ORDER)
            for (VaultGearModifier<?> modifier : data.getModifiers(type))
                entryOf(modifier.getModifierIdentifier())
                        .ifPresent(entry -> blocks.add(block(entry, modifier, type, stack, viewer)));

        return blocks;
    }

    /** The effect on one line: {@code name: description}, in colour. */
    public static Optional<MutableComponent> oneLine(
            VaultGearModifier<?> modifier, ItemStack stack, boolean showRollRanges
    ) {
        // The name here is always the plain coloured one, never the shimmer, and roll ranges
        // appear only when showRollRanges asks for them.
        return entryOf(modifier.getModifierIdentifier()).map(entry -> nameWithTags(plainName(entry.getName()), modifier)
                .m_7220_(new TextComponent(": ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(EffectBlockLines.describe(
                        RollText.format(entry.getDescription(), request(modifier, stack, showRollRanges)),
                        DESCRIPTION_STYLE))
        );
    }

    /**
     * The effect as a JSON display object ({@code color} + {@code elements}): the name and the
     * description with colour tags removed, read over an empty stack without roll ranges.
     */
    public static Optional<JsonObject> serializedDisplay(VaultGearModifier<?> modifier) {
        return entryOf(modifier.getModifierIdentifier()).map(entry -> {
            JsonArray elements = new JsonArray();
            // Only plain strings go into the array, so the name carries no Legendary or Sealed
            // tags.
            elements.add(entry.getName() + ": ");
            // Colour tags are stripped because the whole display carries the single color
            // property. The empty stack with ranges off means no tier configuration is read, so
            // only the rolled and fixed numbers are filled in.
            elements.add(EffectBlockLines.withoutColorTags(RollText.format(
                    entry.getDescription(), request(modifier, ItemStack.f_41583_, false))));

            JsonObject display = new JsonObject();
            display.addProperty("color", EFFECT_NAME_RGB);
            display.add("elements", elements);
            return display;
        });
    }

    /** The name plus the modifier's Legendary/Sealed tags. */
    public static Optional<MutableComponent> nameLine(VaultGearModifier<?> modifier) {
        return entryOf(modifier.getModifierIdentifier())
                .map(entry -> nameWithTags(plainName(entry.getName()), modifier));
    }

    /** {@link #nameLine} without the tags. */
    public static Optional<MutableComponent> nameOnly(VaultGearModifier<?> modifier) {
        return entryOf(modifier.getModifierIdentifier()).map(entry -> plainName(entry.getName()));
    }

    /**
     * {@code name: description}, in colour, resolved against a set of tiers rather than a rolled
     * modifier, so every variable is shown as its min-max span across the tiers. Absent when the
     * modifier is not a unique effect, the attribute is unknown, or there are no tiers.
     */
    public static Optional<MutableComponent> rangeLine(
            VaultGearTierConfig.ModifierTierGroup group, List<VaultGearTierConfig.ModifierTier<?>> tiers
    ) {
        Optional<UniqueEffectsConfig.Entry> entry = entryOf(group.getIdentifier());
        VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(group.getAttribute());
        // The attribute is looked up by the group's registry name and may be unknown; any of the
        // three gaps gives an empty result.
        if (entry.isEmpty() || attribute == null || tiers.isEmpty()) return Optional.empty();

        List<Object> configurations = tiers.stream()
                .<Object>map(VaultGearTierConfig.ModifierTier::getModifierConfiguration)
                .toList();

        // The span over all tiers is built as a plain, non-legendary range.
        return spanOf(attribute, configurations, false).map(span -> {
            // With no rolled value to show, the span's minimums are used as the shown numbers, and
            // the single range supplies each variable's min-max span.
            RollText.Request request = new RollText.Request(
                    span.minimums(),
                    attribute.fixedNumbers(),
                    List.of(span),
                    ROLLED_NUMBER_COLOR_TAG,
                    true);

            return plainName(entry.get().getName())
                    .m_7220_(new TextComponent(": ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(EffectBlockLines.describe(
                            RollText.format(entry.get().getDescription(), request), DESCRIPTION_STYLE));
        });
    }

    private static EffectBlockLines.EffectBlock block(
            UniqueEffectsConfig.Entry entry,
            VaultGearModifier<?> modifier,
            AffixType type,
            ItemStack stack,
            GearTooltipViewer viewer
    ) {
        // Holding shift both adds the slot line and switches the description to include roll
        // ranges; without shift the slot line is null.
        Component shiftLine = viewer.shiftDown() ? slotLine(modifier, type) : null;
        String description = RollText.format(
                entry.getDescription(), request(modifier, stack, viewer.shiftDown()));

        // The name is given twice, once as a supplier that rebuilds the possibly shimmering name
        // each time it is asked and once as a fixed plain version; both carry the same tags.
        return new EffectBlockLines.EffectBlock(
                entry.getName(),
                () -> nameWithTags(liveName(entry.getName()), modifier),
                nameWithTags(plainName(entry.getName()), modifier),
                OptionalInt.of(EFFECT_NAME_RGB),
                shiftLine,
                description,
                DESCRIPTION_STYLE,
                isOutrankedByAnotherWornCopy(stack, modifier, viewer.player()));
    }

    /**
     * The effect's name: the shimmer when tooltip motion is on, its plain colour otherwise.
     */
    private static MutableComponent liveName(String name) {
        if (!GuiMotion.tooltipsMove()) return plainName(name);
        return ShimmerText.shimmer(name, EFFECT_NAME_RGB, EFFECT_NAME_BRIGHT_RGB);
    }

    private static MutableComponent plainName(String name) {
        return new TextComponent(name).m_130948_(coloured(EFFECT_NAME_RGB));
    }

    /** An effect's name with whichever Legendary/Sealed tags the modifier carries. */
    private static MutableComponent nameWithTags(MutableComponent name, VaultGearModifier<?> modifier) {
        // The name and tags hang off a neutral root as siblings, so the tags are not children of
        // the name and do not inherit its style.
        MutableComponent line = new TextComponent("").m_7220_(name);
        if (modifier.hasCategory(AffixCategory.LEGENDARY))
            line.m_7220_(new TextComponent(" Legendary").m_130948_(coloured(LEGENDARY_RGB)));
        // The CORRUPTED category is the one shown as Sealed; a modifier with both categories gets
        // both tags, Legendary first.
        if (modifier.hasCategory(AffixCategory.CORRUPTED))
            line.m_7220_(new TextComponent(" Sealed").m_130948_(coloured(SEALED_RGB)));
        return line;
    }

    private static Component slotLine(VaultGearModifier<?> modifier, AffixType type) {
        boolean sealed = modifier.hasCategory(AffixCategory.CORRUPTED);
        // Example: a corrupted prefix reads Sealed followed by the prefix type's singular name, in
        // the sealed colour; any other modifier reads Unique plus the singular name.
        return new TextComponent((sealed ? "Sealed " : "Unique ") + type.getSingular())
                .m_130948_(coloured(sealed ? SEALED_RGB : UNIQUE_SLOT_RGB));
    }

    private static Style coloured(int rgb) {
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    /**
     * The substitution request for one rolled modifier: its shown numbers, its fixed numbers and,
     * when {@code showRollRanges}, the roll ranges of its tiers.
     */
    private static <T> RollText.Request request(
            VaultGearModifier<T> modifier, ItemStack stack, boolean showRollRanges
    ) {
        VaultGearAttribute<T> attribute = modifier.getAttribute();
        // Ranges are looked up only when requested, which keeps the no-shift and JSON paths from
        // reading the tier configuration.
        List<RollText.Range> ranges = showRollRanges ? rollRanges(modifier, stack) : List.of();

        // The last argument is false for a rolled modifier; rangeLine passes true for its
        // tier-span request.
        return new RollText.Request(
                attribute.shownNumbersOf(modifier.getValue()),
                attribute.fixedNumbers(),
                ranges,
                ROLLED_NUMBER_COLOR_TAG,
                false);
    }

    /**
     * The span of the rolled tier, plus the span of the legendary tiers when the roll was not
     * legendary. Empty when the gear has no tier group for the modifier.
     */
    private static <T> List<RollText.Range> rollRanges(VaultGearModifier<T> modifier, ItemStack stack) {
        // No tier config for the stack, or no group for the modifier, leaves the description
        // without ranges.
        VaultGearTierConfig.ModifierTierGroup group = VaultGearTierConfig.getConfig(stack)
                .map(config -> config.getTierGroupOf(modifier))
                .orElse(null);
        if (group == null) return List.of();

        VaultGearTierConfig.ModifierTier<?> rolledTier = group.getModifierForTier(modifier.getRolledTier());
        // Tiers with a minimum level of 101 or more count as legendary here; a rolled tier missing
        // from the group counts as non-legendary.
        boolean rolledLegendary = rolledTier != null && rolledTier.getMinLevel() >= 101;

        List<Object> legendaryConfigurations = group.stream()
                .filter(tier -> tier.getMinLevel() >= 101)
                .<Object>map(VaultGearTierConfig.ModifierTier::getModifierConfiguration)
                .toList();

        List<RollText.Range> ranges = new ArrayList<>();
        // Example: a non-legendary roll on gear whose group has legendary tiers yields two ranges,
        // the rolled tier's plain span followed by the legendary span. A legendary roll yields
        // only its own span, marked legendary.
        if (rolledTier != null)
            spanOf(modifier.getAttribute(), Collections.singletonList(rolledTier.getModifierConfiguration()), rolledLegendary)
                    .ifPresent(ranges::add);
        if (!rolledLegendary && !legendaryConfigurations.isEmpty())
            spanOf(modifier.getAttribute(), legendaryConfigurations, true)
                    .ifPresent(ranges::add);
        return ranges;
    }

    /**
     * The min-max span of the attribute's generator across the configurations, as shown numbers.
     */
    private static <T> Optional<RollText.Range> spanOf(
            VaultGearAttribute<T> attribute, List<Object> configurations, boolean legendary
    ) {
        // Forwarding with the generator as its own argument binds its configuration type to C, so
        // the configurations can be cast to it below.
        return spanOf(attribute, attribute.getGenerator(), configurations, legendary);
    }

    /**
     * The span of one generator across the configurations. Absent when the generator has no
     * configuration class, a configuration is not of that class, or it yields no minimum or
     * maximum.
     */
    private static <T, C> Optional<RollText.Range> spanOf(
            VaultGearAttribute<T> attribute,
            ConfigurableAttributeGenerator<T, C> generator,
            List<Object> configurations,
            boolean legendary
    ) {
        Class<C> configurationType = generator.getConfigurationObjectClass();
        if (configurationType == null || configurations.isEmpty()) return Optional.empty();
        // A single configuration of the wrong class drops the whole span rather than being
        // skipped, so a partial span is never shown.
        if (!configurations.stream().allMatch(configurationType::isInstance)) return Optional.empty();

        var typed = configurations.stream()
                .map(configurationType::cast)
                .toList();

        Optional<T> lowest = generator.getMinimumValue(typed);
        Optional<T> highest = generator.getMaximumValue(typed);
        // shownNumbersOf below turns the lowest and highest generated values into the same named
        // numbers that the description substitutes.
        if (lowest.isEmpty() || highest.isEmpty()) return Optional.empty();

        Map<String, Double> minimums = attribute.shownNumbersOf(lowest.get());
        Map<String, Double> maximums = attribute.shownNumbersOf(highest.get());

        return Optional.of(legendary
                ? RollText.Range.legendary(minimums, maximums)
                : RollText.Range.plain(minimums, maximums));
    }

    /** Whether another worn copy of this effect outranks this one. */
    private static boolean isOutrankedByAnotherWornCopy(
            ItemStack gear, VaultGearModifier<?> modifier, @Nullable Player player
    ) {
        ResourceLocation identifier = modifier.getModifierIdentifier();
        // A modifier without an identifier is never marked outranked.
        return identifier != null
                && EffectBlockLines.isOutrankedByAnotherWornCopy(
                        gear, player, stack -> strongestCopyRank(stack, identifier));
    }

    /**
     * The rank of the strongest copy of the identifier among an item's cached gear modifiers, or
     * {@link OptionalDouble#empty} when the item carries no such copy.
     */
    private static OptionalDouble strongestCopyRank(ItemStack stack, ResourceLocation identifier) {
        // Each check short-circuits to empty: no gear data, a cache read that is not read-only
        // gear data, or no modifier with this identifier.
        if (!VaultGearData.hasData(stack)) return OptionalDouble.empty();
        if (!(GearDataCache.read(stack) instanceof ReadOnlyVaultGearData data)) return OptionalDouble.empty();
        if (!data.hasModifier(identifier)) return OptionalDouble.empty();

        var strongestRank = OptionalDouble.empty();
        // An item may carry several copies of the same effect, and the loop keeps the highest rank
        // among them. The strict comparison keeps the first copy's rank on ties, which is the same
        // number.
        for (VaultGearModifier<?> copy : data.getAllModifierAffixes()) {
            if (!identifier.equals(copy.getModifierIdentifier())) continue;

            double rank = rankOf(copy);
            if (strongestRank.isEmpty() || rank > strongestRank.getAsDouble()) {
                strongestRank = OptionalDouble.of(rank);
            }
        }
        return strongestRank;
    }

    private static double rankOf(VaultGearModifier<?> copy) {
        // Ranking through StrongestCopy.rankOf keeps the outranked check in the tooltip in line
        // with how StrongestCopy.intOf picks the strongest worn copy.
        return StrongestCopy.rankOf(copy.getAttribute(), copy.getValue());
    }
}
