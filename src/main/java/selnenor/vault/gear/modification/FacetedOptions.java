/*
 * Answers, for one gear stack, which Faceted Focus tags from the loaded tag config apply, where
 * each could land, why a tag is blocked, and how its rolls read as range text. tagsFor and
 * blockReason start from VaultGearModifierHelper.facetedEntries, while landings uses
 * facetedLandings, and blockReason only moves on to its group and slot diagnosis once landings is
 * empty. The rangeLine overloads narrow a tier group to its attribute, reader and generator, then
 * build either a config display or a lowest-to-highest range followed by the modifier name.
 * Everything reads config through ModConfigs, so results follow whichever config is loaded.
 */
package selnenor.vault.gear.modification;

import selnenor.vault.config.gear.VaultGearTagConfig.ModTagGroup;
import selnenor.vault.config.gear.VaultGearTierConfig.ModifierAffixTagGroup;
import selnenor.vault.config.gear.VaultGearTierConfig.ModifierTier;
import selnenor.vault.config.gear.VaultGearTierConfig.ModifierTierGroup;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.VaultGearModifier.AffixType;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Tuple;
import net.minecraft.world.item.ItemStack;

/**
 * What the Faceted Focus can roll on a gear piece, read off the loaded tag config.
 */
public final class FacetedOptions {

    /**
     * Placed in front of every line landLines builds.
     */
    private static final String LAND_LINE_INDENT = "  ";

    /** One Affix Tag Set the focus key maps to, with its affix type, name and focus on this gear. */
    public record Tag(String key, ModTagGroup group, AffixType type, Component name, ItemStack focus) {
    }

    /**
     * One tier a tag could land, with its affix type. Free slots are answered by {@link #freeSlots}.
     */
    public record Landing(AffixType type, ModifierTierGroup tierGroup) {
    }

    private FacetedOptions() {
    }

    /** The material to ask for, holding {@code tagKey}. */
    public static ItemStack focus(String tagKey) {
        // Delegates to the faceted action, so an empty key gives the plain focus and any other key
        // is written onto it without checking that the tag exists.
        return ArtisanActions.faceted().material(tagKey);
    }

    /**
     * The tags {@code gear} could take at all: those with at least one faceted entry for this gear.
     */
    public static List<Tag> tagsFor(ItemStack gear) {
        List<Tag> tags = new ArrayList<>();
        // Empty gear gets no tags; gear without vault data is still offered tags, and only gear
        // with data that GearRules refuses for ARTISAN_FOCUS is cut off.
        if (gear.m_41619_() || (VaultGearData.hasData(gear) && !GearRules.allows(GearAction.ARTISAN_FOCUS, gear))) {
            return tags;
        }

        for (String tagKey : ModConfigs.VAULT_GEAR_TAG_CONFIG.getTags()) {
            ModTagGroup group = ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(tagKey);
            // Keys listed by getTags that have no group entry are skipped rather than failing.
            if (group == null) {
                continue;
            }

            List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> entries = VaultGearModifierHelper.facetedEntries(group, gear);
            if (entries.isEmpty()) {
                continue;
            }

            // Each tag gets its affix type from typeOf and its own freshly built focus stack.
            tags.add(new Tag(tagKey, group, typeOf(entries, group), group.getDisplayComponent(), focus(tagKey)));
        }

        return tags;
    }

    /** The tiers of {@code tagKey} that could land on {@code gear}, with their affix types. */
    public static List<Landing> landings(ItemStack gear, String tagKey) {
        List<Landing> landings = new ArrayList<>();
        ModTagGroup group = ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(tagKey);
        // Unlike tagsFor, gear without vault data yields no landings at all, and a GearRules
        // refusal empties the list too.
        if (group == null || gear.m_41619_() || !VaultGearData.hasData(gear)
                || !GearRules.allows(GearAction.ARTISAN_FOCUS, gear)) {
            return landings;
        }

        for (Tuple<ModifierAffixTagGroup, ModifierTierGroup> landing : VaultGearModifierHelper.facetedLandings(group, gear)) {
            AffixType type = landing.m_14418_().getTargetAffixType();
            // Landings whose affix tag group names no target type are dropped.
            if (type == null) {
                continue;
            }

            landings.add(new Landing(type, landing.m_14419_()));
        }

        return landings;
    }

    /**
     * Why {@code tagKey} cannot be allocated to {@code gear} yet, or empty when it can.
     */
    public static Optional<Component> blockReason(ItemStack gear, String tagKey) {
        // The checks run in a fixed order and the first that fails supplies the reason: unknown
        // tag, no gear, rule refusal, no entries, then no landing.
        ModTagGroup group = ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(tagKey);
        if (group == null) {
            return Optional.of(new TextComponent("This Faceted Focus has no affix"));
        }

        if (gear.m_41619_() || !VaultGearData.hasData(gear)) {
            return Optional.of(new TextComponent("Place a gear piece first"));
        }

        Optional<GearRules.Refusal> refusal = GearRules.check(GearAction.ARTISAN_FOCUS, gear);
        if (refusal.isPresent()) {
            return Optional.of(refusal.get().message());
        }

        List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> entries = VaultGearModifierHelper.facetedEntries(group, gear);
        if (entries.isEmpty()) {
            return Optional.of(new TextComponent("None of these affixes roll on this gear"));
        }

        // Any landing means the tag can be allocated; everything after this only explains why no
        // landing exists.
        if (!landings(gear, tagKey).isEmpty()) {
            return Optional.empty();
        }

        VaultGearData data = VaultGearData.read(gear);
        Set<String> existingGroups = data.getExistingModifierGroups(VaultGearData.Type.ALL);
        // Keeps entries whose modifier group is not yet used on the gear; if none remain, the
        // reason names the conflicting modifiers instead of a slot.
        List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> fresh = entries.stream()
                .filter(entry -> !existingGroups.contains(entry.m_14419_().getModifierGroup()))
                .toList();

        if (fresh.isEmpty()) {
            return Optional.of(takenGroupReason(data, entries));
        }

        // The slot message follows typeOf over the fresh entries; for example fresh entries
        // targeting SUFFIX give "No free suffix", while a fallback type that is neither prefix nor
        // suffix gives the generic message.
        AffixType type = typeOf(fresh, group);
        if (type == AffixType.PREFIX) {
            return Optional.of(new TextComponent("No free prefix"));
        }

        if (type == AffixType.SUFFIX) {
            return Optional.of(new TextComponent("No free suffix"));
        }

        return Optional.of(new TextComponent("Can't be added to this gear"));
    }

    /**
     * Indented range lines for every faceted entry of {@code tagKey} on {@code gear}, at the gear's item level.
     */
    public static List<Component> landLines(ItemStack gear, String tagKey) {
        List<Component> lines = new ArrayList<>();
        ModTagGroup group = ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(tagKey);
        if (group == null || gear.m_41619_() || !VaultGearData.hasData(gear)) {
            return lines;
        }

        // When the cache does not give ReadOnlyVaultGearData, level 0 is used, so the ranges shown
        // are those of the tiers available at level 0.
        int itemLevel = GearDataCache.read(gear) instanceof ReadOnlyVaultGearData data ? data.getItemLevel() : 0;
        for (Tuple<ModifierAffixTagGroup, ModifierTierGroup> entry : VaultGearModifierHelper.facetedEntries(group, gear)) {
            MutableComponent line = rangeLine(entry.m_14419_(), itemLevel);
            if (line != null) {
                // Entries whose rangeLine is null are left out, so the list can be shorter than
                // the faceted entries.
                lines.add(new TextComponent(LAND_LINE_INDENT).m_130948_(line.m_7383_()).m_7220_(line));
            }
        }

        return lines;
    }

    /** How many {@code type} slots remain free on {@code gear}. */
    public static int freeSlots(ItemStack gear, AffixType type) {
        // Implicits have no slot count here and always report 0, as does gear without data.
        if (gear.m_41619_() || !VaultGearData.hasData(gear) || type == AffixType.IMPLICIT) {
            return 0;
        }

        VaultGearData data = VaultGearData.read(gear);
        // The slot count comes from the PREFIXES or SUFFIXES attribute and is 0 when the gear has
        // none.
        int slots = data.getFirstValue(type == AffixType.PREFIX
                ? ModGearAttributes.PREFIXES
                : ModGearAttributes.SUFFIXES).orElse(0);

        // Example: 3 prefix slots with 1 prefix gives 2; with 2 slots and 3 prefixes the raw -1 is
        // clamped to 0.
        return Math.max(0, slots - data.getModifiers(type).size());
    }

    /**
     * Names the modifiers already on the gear that share a modifier group with one of the
     * entries, or reports the affix itself as present when the attribute matches too.
     */
    private static Component takenGroupReason(VaultGearData data, List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> entries) {
        // Only modifiers with a non-empty modifier group can conflict with an entry.
        List<VaultGearModifier<?>> groupedModifiers = data.getModifiersFulfilling(modifier -> !modifier.getModifierGroup().isEmpty());
        Set<String> excludingAffixNames = new LinkedHashSet<>();

        for (Tuple<ModifierAffixTagGroup, ModifierTierGroup> entry : entries) {
            for (VaultGearModifier<?> modifier : groupedModifiers) {
                if (!modifier.getModifierGroup().equals(entry.m_14419_().getModifierGroup())) {
                    continue;
                }

                // Same group and same attribute means the affix itself is already present, which
                // ends the search at once without gathering names.
                if (modifier.getAttribute().getRegistryName().equals(entry.m_14419_().getAttribute())) {
                    return new TextComponent("Already on this gear");
                }

                // The LinkedHashSet keeps first-seen order and drops repeated names, giving for
                // example "Can not exist with A, B".
                excludingAffixNames.add(modifier.getAttribute().getReader().getModifierName());
            }
        }

        if (excludingAffixNames.isEmpty()) {
            // Reached when no grouped modifier on the gear shares a group with any entry.
            return new TextComponent("Already on this gear");
        }

        return new TextComponent("Can not exist with " + String.join(", ", excludingAffixNames));
    }

    /**
     * Returns the target type of the first entry that is a prefix or suffix; otherwise the first
     * type configured on the tag group, and PREFIX when none is configured.
     */
    private static AffixType typeOf(List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> entries, ModTagGroup group) {
        for (Tuple<ModifierAffixTagGroup, ModifierTierGroup> entry : entries) {
            AffixType type = entry.m_14418_().getTargetAffixType();
            if (type == AffixType.PREFIX || type == AffixType.SUFFIX) {
                return type;
            }
        }

        List<AffixType> configured = group.getAffixType();
        return configured != null && !configured.isEmpty() ? configured.get(0) : AffixType.PREFIX;
    }

    /** The display range of {@code tierGroup} at {@code itemLevel}. Null when nothing rolls there. */
    @Nullable
    public static MutableComponent rangeLine(ModifierTierGroup tierGroup, int itemLevel) {
        return rangeLine(tierGroup, itemLevel, null);
    }

    /**
     * {@code nameOverride} replaces the attribute's own display name. Null keeps the
     * modifier's own name, or the ability's target name for ability-level configs.
     */
    @Nullable
    public static MutableComponent rangeLine(ModifierTierGroup tierGroup, int itemLevel, @Nullable String nameOverride) {
        VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(tierGroup.getAttribute());
        if (attribute == null) {
            return null;
        }

        // Tiers of weight 0 cannot roll and are left out; the first and last remaining tiers
        // become the range ends, so the range follows the order getModifiersForLevel returns.
        List<ModifierTier<?>> tiers = tierGroup.getModifiersForLevel(itemLevel).stream()
                .filter(tier -> tier.getWeight() > 0)
                .toList();

        // No tier with positive weight at this level means nothing rolls there, so null is
        // returned and callers such as landLines skip the entry.
        if (tiers.isEmpty()) {
            return null;
        }

        return rangeLine(attribute, tiers.get(0).getModifierConfiguration(), tiers.get(tiers.size() - 1).getModifierConfiguration(), nameOverride);
    }

    /**
     * The same line for one single tier.
     */
    @Nullable
    public static MutableComponent rangeLine(ModifierTierGroup tierGroup, ModifierTier<?> tier) {
        VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(tierGroup.getAttribute());
        if (attribute == null) {
            return null;
        }

        // Passing the same configuration as both ends makes the range cover just this one tier.
        return rangeLine(attribute, tier.getModifierConfiguration(), tier.getModifierConfiguration(), null);
    }

    private static <T> MutableComponent rangeLine(VaultGearAttribute<T> attribute, Object lowest, Object highest, @Nullable String nameOverride) {
        return rangeLine(attribute, attribute.getGenerator(), lowest, highest, nameOverride);
    }

    private static <T, C> MutableComponent rangeLine(VaultGearAttribute<T> attribute, ConfigurableAttributeGenerator<T, C> generator, Object lowest,
                                                     Object highest, @Nullable String nameOverride) {
        VaultGearModifierReader<T> reader = attribute.getReader();
        Style style = reader.getColoredTextStyle();
        Class<C> configType = generator.getConfigurationObjectClass();
        // An explicit override wins; failing that, ability-level configs show the target ability's
        // name, and everything else shows the reader's modifier name.
        String modifierName = nameOverride != null ? nameOverride : lowest instanceof AbilityLevelAttribute.Config ability
                ? AbilityLevelAttribute.targetNameOf(ability.getAbilityKey()) : reader.getModifierName();

        // With a blank name, the generator's own display of the highest config stands alone as the
        // whole line when it produces one.
        if (modifierName.isBlank() && configType.isInstance(highest)) {
            MutableComponent configDisplay = generator.getConfigDisplay(reader, configType.cast(highest));
            if (configDisplay != null) {
                return configDisplay.m_130948_(style);
            }
        }

        MutableComponent line = new TextComponent("").m_130948_(style);
        // The range is shown only when both ends are configs of the generator's type; otherwise
        // the line holds just the name.
        if (configType.isInstance(lowest) && configType.isInstance(highest)) {
            MutableComponent range = generator.getConfigRangeDisplay(reader, configType.cast(lowest), configType.cast(highest));
            // A null or blank range is skipped so the line never starts with a lone space.
            if (range != null && !range.getString().isBlank()) {
                line.m_7220_(range.m_130948_(style)).m_130946_(" ");
            }
        }

        // The name always comes last, so a line reads as the range, a space, then the name.
        return line.m_7220_(new TextComponent(modifierName).m_130948_(style));
    }
}
