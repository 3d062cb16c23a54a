/*
 * Builds the rows of a gear stat list from a vault gear stack. Each affix type gets one group,
 * with durability and repairs leading the implicits, and prefixes and suffixes get open-slot
 * placeholders and a count badge. A folded group of affixes the piece could still roll, with their
 * chances, comes last. groups is the entry point: it reads the gear data once and gives each row
 * an AffixRow, EmptyRow or Integer payload, which the roller later uses to pair old and new rows
 * and animate values frame by frame through label with a value override. Every member is static
 * and keeps no state between calls.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.client.gui.screen.stats.StatListChanges;
import selnenor.vault.client.gui.screen.stats.StatListGroup;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.gui.screen.stats.StatListText;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.marks.GearLineKeys;
import selnenor.vault.gear.modification.FacetedOptions;
import selnenor.vault.gear.modification.GearRollPool;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.gear.tooltip.ModifierCategoryTooltip;
import selnenor.vault.gear.tooltip.UnbreakableText;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class ArtisanGearRows {

    /**
     * Plain row keys; groups adds the durability and repairs rows only while building the implicit
     * group, so each appears at most once per list.
     */
    static final String DURABILITY_KEY = "durability";
    static final String REPAIRS_KEY = "repairs";
    static final String POSSIBLE_KEY = "possible_affixes";
    private static final String POSSIBLE_TITLE = "Possible Affixes";
    private static final String KEY_SEPARATOR = ":";
    // Light grey, for roll chances
    private static final int CHANCE_RGB = 0xAAAAAA;
    private static final String EMPTY_KEY_PART = KEY_SEPARATOR + "empty" + KEY_SEPARATOR;
    // Categories whose affix labels are redrawn live
    private static final Set<VaultGearModifier.AffixCategory> ANIMATED_CATEGORIES =
            EnumSet.of(VaultGearModifier.AffixCategory.LEGENDARY, VaultGearModifier.AffixCategory.GREATER);
    // White, for values
    private static final int VALUE_RGB = 0xFFFFFF;
    // Dark grey, for the counts in badges
    private static final int COUNT_RGB = 0x555555;
    // Red once the last repair's used
    private static final int REPAIRS_GONE_RGB = 0xFF5555;

    /**
     * Tier offsets above the highest normal tier at the item level, used by gradedRange: greater
     * is one tier up, legendary two.
     */
    private static final int GREATER_STEP = 1;
    private static final int LEGENDARY_STEP = 2;

    private static final String ABILITY_LEVELS_NAME = "Ability Levels";

    /**
     * Takes the place that a single roll's tier group identifier has in the key of the merged
     * ability-levels entry.
     */
    private static final String ABILITY_LEVELS_KEY = "ability_levels";

    // One affix row and everything needed to draw it again, kept in the row's payload
    record AffixRow(VaultGearData data, ItemStack gear, VaultGearModifier<?> modifier, VaultGearModifier.AffixType type) {
    }

    // An open slot, kept in the placeholder row's payload
    record EmptyRow(VaultGearModifier.AffixType type, int index) {
    }

    private ArtisanGearRows() {
    }

    /**
     * Lower-cased with Locale.ROOT, so the key does not change with the player's locale.
     */
    static String groupKey(VaultGearModifier.AffixType type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the enum name's case and the slot index, so an open prefix slot at index 0 gets the
     * key PREFIX:empty:0.
     */
    static String emptyKey(VaultGearModifier.AffixType type, int index) {
        return type.name() + EMPTY_KEY_PART + index;
    }

    // How many slots the gear has for the given affix type
    static int slotCount(VaultGearData data, VaultGearModifier.AffixType type) {
        // A missing PREFIXES or SUFFIXES value counts as zero slots, which means no placeholders.
        // Implicits have no slot attribute, so their count is just the implicits present.
        return switch (type) {
            case PREFIX -> data.getFirstValue(ModGearAttributes.PREFIXES).orElse(0);
            case SUFFIX -> data.getFirstValue(ModGearAttributes.SUFFIXES).orElse(0);
            case IMPLICIT -> data.getModifiers(type).size();
        };
    }

    // The identity key for every roll on the piece
    static Map<VaultGearModifier<?>, String> keysOf(VaultGearData data) {
        return GearLineKeys.keysOf(data);
    }

    /**
     * Returns an empty list when m_41619_ is true or the stack has no vault gear data, so an empty
     * or non-gear slot draws no groups.
     */
    static List<StatListGroup> groups(ItemStack gear) {
        List<StatListGroup> groups = new ArrayList<>();
        if (gear.m_41619_() || !VaultGearData.hasData(gear)) {
            return groups;
        }

        VaultGearData data = VaultGearData.read(gear);
        // Keys are computed once for the whole piece and looked up per modifier below.
        Map<VaultGearModifier<?>, String> keys = keysOf(data);

        // Groups follow AffixType declaration order, and the possible-affixes group is appended
        // after all of them.
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            List<StatListRow> rows = new ArrayList<>();

            // Durability heads the implicits
            if (type == VaultGearModifier.AffixType.IMPLICIT) {
                durabilityRow(gear).ifPresent(rows::add);
                repairsRow(gear, data).ifPresent(rows::add);
            }

            List<VaultGearModifier<?>> modifiers = data.getModifiers(type);
            for (VaultGearModifier<?> modifier : modifiers) {
                AffixRow affix = new AffixRow(data, gear, modifier, type);
                // A null override makes the label show the rolled value.
                rows.add(affixRow(keys.get(modifier), affix, label(affix, null)));
            }

            StatListGroup group = StatListGroup.of(groupKey(type), type.getPlural(), rows);
            if (type != VaultGearModifier.AffixType.IMPLICIT) {
                // One placeholder row per open slot
                int slots = slotCount(data, type);
                // Placeholder indices restart at 0 after the filled slots. For example, 2 prefixes
                // and 3 slots give one placeholder with index 0 and the badge "2 of 3". If the
                // count exceeds the slots, no placeholder is added, but the badge still reads, for
                // example, "4 of 3".
                for (int slot = modifiers.size(); slot < slots; slot++) {
                    rows.add(emptyRow(type, slot - modifiers.size()));
                }
                group = group.withBadge(List.of(new StatListText(modifiers.size() + " of " + slots, COUNT_RGB)));
            }
            // A section with no rows is left out
            if (!rows.isEmpty()) {
                groups.add(group.keepingZeros());
            }
        }
        possibleAffixesGroup(gear, data.getItemLevel()).ifPresent(groups::add);
        return groups;
    }

    /**
     * One row in the Possible Affixes list. Several ability-level rolls of one type share
     * a single entry.
     */
    public record PossibleEntry(VaultGearModifier.AffixType type, List<GearRollPool.PossibleRoll> rolls, double chance) {
        /**
         * Only ability-level rolls are merged, so any entry holding more than one roll is a merged
         * ability-levels entry; a lone ability-level roll stays uncollapsed.
         */
        boolean collapsed() {
            return rolls.size() > 1;
        }
    }

    /**
     * Entries arrive ordered by type, so each type heading is written once, and only after a row
     * of that type has survived. For example, prefixes A and B plus suffix C give the rows
     * Prefixes, A, B, Suffixes, C and the badge 3. If every row is dropped, no group is returned
     * at all.
     */
    private static Optional<StatListGroup> possibleAffixesGroup(ItemStack gear, int itemLevel) {
        List<StatListRow> rows = new ArrayList<>();
        // Counts rolls, not rows: a collapsed entry stands for several rolls
        int affixes = 0;
        // The type row is emitted once per run of same-type entries
        VaultGearModifier.AffixType shownType = null;

        for (PossibleEntry entry : possibleEntries(GearRollPool.missingFrom(gear))) {
            Optional<StatListRow> row = entry.collapsed()
                    ? abilityLevelsRow(entry, itemLevel)
                    : possibleRow(entry.rolls().get(0), itemLevel);
            // A roll with no range at this level has no row to show
            if (row.isEmpty()) {
                continue;
            }
            if (entry.type() != shownType) {
                shownType = entry.type();
                rows.add(typeRow(shownType));
            }
            rows.add(row.get());
            // A merged entry of three ability rolls adds 3 to the badge although it is one row.
            affixes += entry.rolls().size();
        }
        if (affixes == 0) {
            return Optional.empty();
        }
        return Optional.of(StatListGroup.of(POSSIBLE_KEY, POSSIBLE_TITLE, rows)
                .withBadge(List.of(new StatListText(String.valueOf(affixes), COUNT_RGB)))
                .keepingZeros()
                .startingFolded());
    }

    /**
     * Sorts rolls into entries type by type, in explicits() order; rolls of any other type are
     * dropped. Within a type, ability-level rolls are held back and appended after the others,
     * merged when there are several. The list is then sorted by chance, highest first.
     */
    private static List<PossibleEntry> possibleEntries(List<GearRollPool.PossibleRoll> rolls) {
        List<PossibleEntry> entries = new ArrayList<>();
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            List<PossibleEntry> ofType = new ArrayList<>();
            List<GearRollPool.PossibleRoll> abilityLevels = new ArrayList<>();
            for (GearRollPool.PossibleRoll roll : rolls) {
                if (roll.type() != type) {
                    continue;
                }
                if (isAbilityLevel(roll)) {
                    abilityLevels.add(roll);
                } else {
                    ofType.add(new PossibleEntry(type, List.of(roll), roll.chance()));
                }
            }
            if (abilityLevels.size() == 1) {
                // A single ability-level roll is shown like any other roll
                ofType.add(new PossibleEntry(type, abilityLevels, abilityLevels.get(0).chance()));
            } else if (!abilityLevels.isEmpty()) {
                // Several ability-level rolls become one entry, their chances summed
                ofType.add(new PossibleEntry(type, abilityLevels,
                        abilityLevels.stream().mapToDouble(GearRollPool.PossibleRoll::chance).sum()));
            }
            // List.sort is stable, so entries with equal chances keep their insertion order. For
            // example, plain rolls at 0.3 and 0.1 and ability rolls at 0.2 and 0.1 give entries
            // 0.3, 0.1 and a merged 0.3, which sort as the plain 0.3, the merged entry, then 0.1.
            ofType.sort(Comparator.<PossibleEntry>comparingDouble(PossibleEntry::chance).reversed());
            entries.addAll(ofType);
        }
        return entries;
    }

    /**
     * Compares the ABILITY_LEVEL registry name with the tier group's attribute. equals is called
     * on the registry name, so a group with no attribute simply counts as not ability-level.
     */
    private static boolean isAbilityLevel(GearRollPool.PossibleRoll roll) {
        return ModGearAttributes.ABILITY_LEVEL.getRegistryName().equals(roll.tierGroup().getAttribute());
    }

    /**
     * The heading and graded ranges come only from the first roll's tier group. If that group has
     * no range at this level, the whole merged entry is dropped even when later rolls have ranges.
     */
    private static Optional<StatListRow> abilityLevelsRow(PossibleEntry entry, int itemLevel) {
        VaultGearTierConfig.ModifierTierGroup first = entry.rolls().get(0).tierGroup();
        MutableComponent range = FacetedOptions.rangeLine(first, itemLevel, ABILITY_LEVELS_NAME);
        if (range == null) {
            return Optional.empty();
        }
        Component label = VaultGearModifierReader.applyAccessibilityColour(range);
        // For a prefix entry this gives possible_affixes:PREFIX:ability_levels, which is also the
        // prefix of every child key.
        String key = POSSIBLE_KEY + KEY_SEPARATOR + entry.type().name() + KEY_SEPARATOR + ABILITY_LEVELS_KEY;
        // This is the summed chance of all merged rolls, narrowed to float for percentText.
        String chance = ArtisanTargets.percentText((float) entry.chance());

        List<StatListRow> children = new ArrayList<>();
        for (GearRollPool.PossibleRoll roll : entry.rolls()) {
            // Children without a range are skipped, so the child count can fall below the "One of
            // N abilities" count, which uses every roll.
            abilityRow(roll, itemLevel, key).ifPresent(children::add);
        }

        // The roll count is part of the signature, so the row counts as changed when the number of
        // merged abilities changes even if the summed chance text does not.
        return Optional.of(StatListRow.stat(key, label.getString())
                .label(label)
                .value(chance, CHANCE_RGB)
                .signature(key + "|" + chance + "|" + entry.rolls().size())
                .children(children)
                .tooltip(() -> {
                    List<Component> lines = new ArrayList<>();
                    lines.add(label);
                    lines.add(new TextComponent("One of " + entry.rolls().size() + " abilities").m_130940_(ChatFormatting.GRAY));
                    lines.add(chanceLine(chance, entry.type()));
                    // Greater and legendary ranges of the first roll's group
                    addGradedRanges(lines, first, itemLevel);
                    return lines;
                }));
    }

    // A child row of the ability-levels entry, named for its ability
    private static Optional<StatListRow> abilityRow(GearRollPool.PossibleRoll roll, int itemLevel, String parentKey) {
        // The row text is the ability's name with the style taken from the range line; the full
        // range line appears only in the tooltip.
        MutableComponent range = FacetedOptions.rangeLine(roll.tierGroup(), itemLevel);
        if (range == null) {
            return Optional.empty();
        }
        Component fullLabel = VaultGearModifierReader.applyAccessibilityColour(range);
        String name = abilityName(roll, itemLevel);
        // Appends the tier group identifier to the parent key, so children of one entry stay
        // distinct from each other.
        String key = parentKey + KEY_SEPARATOR + roll.tierGroup().getIdentifier();
        String chance = ArtisanTargets.percentText((float) roll.chance());

        return Optional.of(StatListRow.stat(key, name)
                .label(new TextComponent(name).m_130948_(fullLabel.m_7383_()))
                .value(chance, CHANCE_RGB)
                .signature(key + "|" + chance)
                .tooltip(() -> possibleTooltip(roll, itemLevel, fullLabel, chance)));
    }

    // The ability's name, taken from the first ability tier at this level, else the identifier's path
    private static String abilityName(GearRollPool.PossibleRoll roll, int itemLevel) {
        // Uses the first tier at this level whose configuration is an
        // AbilityLevelAttribute.Config; when none is, it falls back to m_135815_ of the
        // identifier.
        for (VaultGearTierConfig.ModifierTier<?> tier : roll.tierGroup().getModifiersForLevel(itemLevel)) {
            if (tier.getModifierConfiguration() instanceof AbilityLevelAttribute.Config config) {
                return AbilityLevelAttribute.familyNameOf(config.getAbilityKey());
            }
        }
        return roll.tierGroup().getIdentifier().m_135815_();
    }

    // A heading before each type's entries
    private static StatListRow typeRow(VaultGearModifier.AffixType type) {
        // The key is possible_affixes plus the type name with no identifier part. It therefore
        // never collides with a roll key, which always has one more part. The row carries no value
        // and no payload.
        return StatListRow.stat(POSSIBLE_KEY + KEY_SEPARATOR + type.name(), type.getPlural())
                .label(new TextComponent(type.getPlural()).m_130940_(ChatFormatting.DARK_GRAY))
                .tooltip(() -> List.of(
                        new TextComponent(type.getPlural() + " this piece can roll"),
                        new TextComponent("The odds of each one when a new " + type.getSingular().toLowerCase(Locale.ROOT) + " rolls")
                                .m_130940_(ChatFormatting.GRAY)));
    }

    // A roll the piece could still gain, with its range at this level
    private static Optional<StatListRow> possibleRow(GearRollPool.PossibleRoll roll, int itemLevel) {
        // A null range line means the group has nothing at this item level; the caller then skips
        // the entry.
        MutableComponent range = FacetedOptions.rangeLine(roll.tierGroup(), itemLevel);
        if (range == null) {
            return Optional.empty();
        }
        Component label = VaultGearModifierReader.applyAccessibilityColour(range);
        // Key form is possible_affixes:TYPE:identifier, so the same group under two types gets two
        // keys.
        String key = POSSIBLE_KEY + KEY_SEPARATOR + roll.type().name() + KEY_SEPARATOR + roll.tierGroup().getIdentifier();
        String chance = ArtisanTargets.percentText((float) roll.chance());

        return Optional.of(StatListRow.stat(key, label.getString())
                .label(label)
                // The trailing figure is the chance of rolling it
                .value(chance, CHANCE_RGB)
                            .signature(key + "|" + chance)
                .tooltip(() -> possibleTooltip(roll, itemLevel, label, chance)));
    }

    // The tooltip of a single possible roll
    private static List<Component> possibleTooltip(GearRollPool.PossibleRoll roll, int itemLevel,
            Component label, String chance) {
        // Lines come in a fixed order: the range label, the chance in words, then any graded
        // ranges behind a separator.
        List<Component> lines = new ArrayList<>();
        lines.add(label);
        lines.add(chanceLine(chance, roll.type()));
        addGradedRanges(lines, roll.tierGroup(), itemLevel);
        return lines;
    }

    // The chance restated in words
    private static Component chanceLine(String chance, VaultGearModifier.AffixType type) {
        // The plural is lower-cased, so a suffix roll reads as the chance text followed by "of new
        // suffixes".
        return new TextComponent(chance + " of new " + type.getPlural().toLowerCase(Locale.ROOT))
                .m_130940_(ChatFormatting.GRAY);
    }

    /**
     * The separator is added only when at least one graded range will follow it.
     */
    private static void addGradedRanges(List<Component> lines, VaultGearTierConfig.ModifierTierGroup tierGroup,
            int itemLevel) {
        // Nothing is added when neither graded range exists
        Optional<Component> greater = gradedRange(tierGroup, itemLevel, GREATER_STEP, 101);
        // A group tagged noLegendary gets no legendary range
        Optional<Component> legendary = tierGroup.getTags().contains("noLegendary")
                ? Optional.empty()
                : gradedRange(tierGroup, itemLevel, LEGENDARY_STEP, 102);
        if (greater.isEmpty() && legendary.isEmpty()) {
            return;
        }
        lines.add(new TooltipSeparator());
        greater.ifPresent(range -> lines.add(ModifierCategoryTooltip.modifyGreaterTooltip(range.m_6881_())));
        legendary.ifPresent(range -> lines.add(ModifierCategoryTooltip.modifyLegendaryTooltip(range.m_6881_())));
    }

    /**
     * The range of the tier gradeStep above the highest tier at this level, if that tier has the
     * given minimum level.
     */
    private static Optional<Component> gradedRange(VaultGearTierConfig.ModifierTierGroup tierGroup, int itemLevel,
            int gradeStep, int gradeMinLevel) {
        // Starts from the highest normal tier at this level; with none, there is nothing to grade.
        VaultGearTierConfig.ModifierTier<?> normal = tierGroup.getHighestForLevel(itemLevel);
        if (normal == null) {
            return Optional.empty();
        }
        // For example, if the highest normal tier is 5, greater looks up tier 6 and legendary tier
        // 7. Each counts only if its min level is exactly 101 or 102 respectively; any other min
        // level yields nothing.
        VaultGearTierConfig.ModifierTier<?> graded = tierGroup.getModifierForTier(normal.getModifierTier() + gradeStep);
        if (graded == null || graded.getMinLevel() != gradeMinLevel) {
            return Optional.empty();
        }
        MutableComponent range = FacetedOptions.rangeLine(tierGroup, graded);
        // A tier with no printable range is treated the same as a missing tier.
        return range == null ? Optional.empty() : Optional.of(VaultGearModifierReader.applyAccessibilityColour(range));
    }

    /**
     * The payload lets the roller recognise affix rows. The signature lists the identifier, value,
     * tier and categories, so a change to any of them marks the row changed.
     */
    private static StatListRow affixRow(String key, AffixRow affix, Component label) {
        VaultGearModifier<?> modifier = affix.modifier();
        // Identifier, value, tier and categories
        String signature = modifier.getModifierIdentifier()
                + "|" + modifier.getValue()
                + "|" + modifier.getRolledTier()
                + "|" + modifier.getCategories().stream().map(Enum::name).collect(Collectors.joining(","));

        StatListRow row = StatListRow.stat(key, label.getString())
                .label(label)
                .signature(signature)
                .payload(affix)
                .tooltip(() -> detailLines(affix));

        // Only rows with a legendary or greater category get a live label, which rebuilds the
        // display from the rolled value on each call.
        if (modifier.getCategories().stream().anyMatch(ANIMATED_CATEGORIES::contains)) {
            row.liveLabel(() -> label(affix, null));
        }
        return row;
    }

    /**
     * Carries an EmptyRow payload and the placeholder flag, so placeholders are told apart from
     * real affixes by payload as well as by key.
     */
    private static StatListRow emptyRow(VaultGearModifier.AffixType type, int index) {
        Component label = new TextComponent("■ empty " + type.name().toLowerCase(Locale.ROOT))
                .m_130940_(ChatFormatting.GRAY);
        return StatListRow.stat(emptyKey(type, index), label.getString())
                .label(label)
                .placeholder(true)
                .payload(new EmptyRow(type, index))
                .tooltip(() -> List.of(
                        new TextComponent("Empty " + type.getSingular().toLowerCase(Locale.ROOT)),
                        new TextComponent("A free slot for a new " + type.getSingular().toLowerCase(Locale.ROOT))
                                .m_130940_(ChatFormatting.GRAY)));
    }

    private static Optional<StatListRow> durabilityRow(ItemStack gear) {
        // A stack whose item is not a VaultGearItem gets no durability row.
        if (!(gear.m_41720_() instanceof VaultGearItem gearItem)) {
            return Optional.empty();
        }

        // An immortal piece has no durability to spend, so it says so rather than reporting a number
        if (gearItem.isImmortal(gear)) {
            // The unbreakable row has no payload, so the roller never animates it.
            return Optional.of(StatListRow.stat(DURABILITY_KEY, "Unbreakable")
                    .label(UnbreakableText.line())
                    // The label is redrawn live
                    .liveLabel(UnbreakableText::line)
                    .signature("durability|unbreakable")
                    .tooltip(() -> List.of(
                            UnbreakableText.line(),
                            new TextComponent("Never loses durability and never needs a repair")
                                    .m_130940_(ChatFormatting.GRAY))));
        }

        // Requires m_41763_ to be true and a positive m_41776_; otherwise there is no durability
        // to report.
        if (!gear.m_41763_() || gear.m_41776_() <= 0) {
            return Optional.empty();
        }

        // Remaining is m_41776_ minus m_41773_. For example, 500 and 120 give the value 380 and a
        // tooltip of 380 out of 500.
        int remaining = gear.m_41776_() - gear.m_41773_();
        String value = TextUtil.fullNumber(remaining);
        // Remaining out of maximum
        String tooltipValue = TextUtil.fullNumber(remaining) + "/" + TextUtil.fullNumber(gear.m_41776_());
        // The Integer payload is what the roller checks to count durability between the old and
        // new numbers.
        return Optional.of(StatListRow.stat(DURABILITY_KEY, "Durability")
                .value(value, VALUE_RGB)
                .payload(remaining)
                .signature("durability|" + gear.m_41776_() + "|" + gear.m_41773_())
                .tooltip(() -> List.of(
                        new TextComponent("Durability"),
                        new TextComponent(tooltipValue).m_130940_(ChatFormatting.GRAY))));
    }


    private static Optional<StatListRow> repairsRow(ItemStack gear, VaultGearData data) {
        // Immortal pieces get no repairs row, since the unbreakable row already covers them.
        if (!(gear.m_41720_() instanceof VaultGearItem gearItem) || gearItem.isImmortal(gear)) {
            return Optional.empty();
        }

        int total = data.getRepairSlots();
        if (total <= 0) {
            return Optional.empty();
        }

        // Clamped at zero, so more used slots than total still read "0 of 3 left", shown in red.
        // The signature uses the raw used count instead.
        int left = Math.max(0, total - data.getUsedRepairSlots());
        return Optional.of(StatListRow.stat(REPAIRS_KEY, "Repairs")
                .value(left + " of " + total + " left", left > 0 ? VALUE_RGB : REPAIRS_GONE_RGB)
                .signature("repairs|" + data.getUsedRepairSlots() + "|" + total)
                .tooltip(() -> List.of(
                        new TextComponent("Repairs"),
                        new TextComponent(left + " of " + total + " repairs left")
                                .m_130940_(ChatFormatting.GRAY))));
    }

    /**
     * The label an affix draws, showing the given value instead of the rolled one if one is given.
     */
    static Component label(AffixRow affix, @Nullable Number valueOverride) {
        // With an override, the display is built from a copy made by withValue, so the row's own
        // modifier keeps its rolled value.
        VaultGearModifier<?> shown = valueOverride == null
                ? affix.modifier()
                : withValue(affix.modifier(), valueOverride);
        // Passes false where detailLines passes true. A modifier with no display gives an empty
        // text component rather than failing.
        return shown.getDisplay(affix.data(), affix.type(), affix.gear(), false)
                .map(VaultGearModifierReader::applyAccessibilityColour)
                .orElseGet(() -> new TextComponent(""));
    }

    /**
     * The affix display, if any, is followed by the type's singular name in dark grey.
     */
    private static List<Component> detailLines(AffixRow affix) {
        List<Component> lines = new ArrayList<>();
        affix.modifier().getDisplay(affix.data(), affix.type(), affix.gear(), true)
                .map(VaultGearModifierReader::applyAccessibilityColour)
                .ifPresent(lines::add);
        lines.add(new TextComponent(affix.type().getSingular()).m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * A copy of the modifier with the value swapped out, for one frame of the animation.
     */
    private static VaultGearModifier<?> withValue(VaultGearModifier<?> source, Number value) {
        // Tier, group, identifier and categories are copied, so the display of the copy matches
        // the source except for the value.
        VaultGearModifier<?> copy = VaultGearModifier.cast(source.getAttribute(), convert(value, source.getValue()));
        // Carry over the source's tier, group, identifier and categories
        copy.setRolledTier(source.getRolledTier());
        copy.setModifierGroup(source.getModifierGroup());
        copy.setModifierIdentifier(source.getModifierIdentifier());
        source.getCategories().forEach(copy::addCategory);
        return copy;
    }

    // Match the number type the attribute stored
    private static Object convert(Number value, Object like) {
        // For example, 4.6 becomes the Integer 5 for an Integer-valued attribute. Long values
        // round through double, and any other stored type gets a Float.
        if (like instanceof Integer) {
            return Math.round(value.floatValue());
        }
        if (like instanceof Long) {
            return Math.round(value.doubleValue());
        }
        if (like instanceof Double) {
            return value.doubleValue();
        }
        return value.floatValue();
    }

    /**
     * Animates affix values and the durability value from an old row to a new one.
     */
    static StatListChanges.Roller roller() {
        // Affix rows animate only through affixRolling. An Integer payload appears only on the
        // durability row, and equal numbers do not animate; any other pair gives null.
        return (from, to) -> {
            // Two affix rows animate their value
            if (from.getPayload() instanceof AffixRow fromAffix && to.getPayload() instanceof AffixRow toAffix) {
                return affixRolling(fromAffix, toAffix, to);
            }
            // The durability value counts from the old to the new number
            if (from.getPayload() instanceof Integer fromValue && to.getPayload() instanceof Integer toValue
                    && !fromValue.equals(toValue)) {
                // Each frame rounds the interpolated number from Mth.m_14179_. The frame row keeps
                // the new key, label and payload but has no tooltip.
                return eased -> StatListRow.stat(to.getKey(), to.getLabel())
                        .value(TextUtil.fullNumber(Math.round(Mth.m_14179_(eased, fromValue, toValue))), VALUE_RGB)
                        .payload(toValue);
            }
            return null;
        };
    }

    @Nullable
    private static StatListChanges.Rolling affixRolling(AffixRow from, AffixRow to, StatListRow newRow) {
        // Both values must be numbers, the same affix, of the same class and different. For
        // example, Integer 10 to Integer 14 animates, while Integer 10 to Float 10.0 does not.
        if (!(from.modifier().getValue() instanceof Number fromValue)
                || !(to.modifier().getValue() instanceof Number toValue)) {
            return null;
        }
        // Only a roll of the same affix animates
        if (!from.modifier().getModifierIdentifier().equals(to.modifier().getModifierIdentifier())) {
            return null;
        }
        // Needs the same number type and a changed value
        if (fromValue.getClass() != toValue.getClass() || fromValue.doubleValue() == toValue.doubleValue()) {
            return null;
        }
        return eased -> {
            // Interpolates in double; label passes the frame value through withValue, which
            // converts it back to the affix's stored number type. The frame keeps the new row's
            // AffixRow as payload.
            double value = Mth.m_14139_(eased, fromValue.doubleValue(), toValue.doubleValue());
            // The label is rebuilt from the in-between value
            Component label = label(to, value);
            return StatListRow.stat(newRow.getKey(), label.getString()).label(label).payload(to);
        };
    }
}
