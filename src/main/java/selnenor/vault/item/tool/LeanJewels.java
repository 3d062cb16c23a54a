/*
 * Rebuilds an identified jewel's gear data into a smaller lean record and writes it back onto the
 * stack. makeLean reads the full data and keeps the identifier, rarity, a roll-type name and three
 * attributes. Unique jewels keep their modifiers as rolled; other jewels get a canonical size, and
 * their explicit affixes are re-derived from the jewel tier config and sorted. Tier lookups search
 * the jewel item's suffix groups, and legendary affixes are clamped into the last tier's range.
 * crafted builds a one-suffix common jewel and sends it through the same makeLean path.
 */
package selnenor.vault.item.tool;

import selnenor.vault.config.entry.IntRangeEntry;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.JewelGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.apache.commons.lang3.StringUtils;

/**
 * Reduces identified jewels to their lean form: a few kept attributes plus their
 * modifiers, with the rolls of non-unique jewels pinned to canonical values.
 */
public final class LeanJewels {
    /**
     * Seeded once and shared by crafted rolls. It is never reseeded, so draws continue one
     * sequence across calls.
     */
    private static final Random FIXED_ROLL = new Random(0L);

    /**
     * Each of these is copied by copyAttribute using its first value; an attribute absent on the
     * source jewel is skipped.
     */
    private static final List<VaultGearAttribute<?>> KEPT_ATTRIBUTES = List.of(
            ModGearAttributes.UNIQUE_ITEM_KEY,
            ModGearAttributes.GEAR_NAME,
            ModGearAttributes.GEAR_MODEL);
    /**
     * These keys are deleted from the stack's tag before the lean data is written, so they do not
     * carry over into the lean form.
     */
    private static final List<String> VOLATILE_TAG_KEYS = List.of(
            "clientCache",
            "ignoreJewelSize");

    /**
     * Static helpers only; the class is never instantiated.
     */
    private LeanJewels() {
    }

    /**
     * A lean, single-count copy of the jewel.
     */
    public static ItemStack leanCopy(ItemStack jewel) {
        var copy = jewel.m_41777_();
        copy.m_41764_(1);
        // The lean check runs on the copy, so an already-lean jewel comes back unchanged apart
        // from the count of 1.
        if (AttributeGearData.isLean(copy)) {
            return copy;
        }
        makeLean(copy);
        return copy;
    }

    public static void makeLean(ItemStack stack) {
        // Non-jewel stacks and stacks without attribute data are left untouched, with no error.
        if (!(stack.m_41720_() instanceof JewelItem) || !AttributeGearData.hasData(stack)) {
            return;
        }
        var data = VaultGearData.read(stack);
        // Unidentified jewels are returned as they are.
        if (data.getState() != VaultGearState.IDENTIFIED) {
            return;
        }

        var unique = data.getRarity() == VaultGearRarity.UNIQUE;
        var lean = new JewelGearData();
        // The lean copy keeps the jewel's id, so a tool knows a jewel it already carries.
        lean.setIdentifier(data.getIdentifier());
        lean.setState(VaultGearState.IDENTIFIED);
        lean.setRarity(data.getRarity());
        // The roll type is the rarity name in lower case with its first letter capitalized, e.g.
        // COMMON becomes "Common".
        lean.createOrReplaceAttributeValue(ModGearAttributes.GEAR_ROLL_TYPE, rollTypeName(data.getRarity()), true);
        KEPT_ATTRIBUTES.forEach(attribute -> copyAttribute(data, lean, attribute));

        if (unique) {
            // unique jewels keep their implicits as rolled
            data.getModifiers(VaultGearModifier.AffixType.IMPLICIT)
                    .forEach(implicit -> lean.addModifier(VaultGearModifier.AffixType.IMPLICIT, copyOf(implicit), true));
        } else {
            // The size implicit is added first, computed by canonicalSize from the original data.
            lean.addModifier(VaultGearModifier.AffixType.IMPLICIT, new VaultGearModifier<>(ModGearAttributes.JEWEL_SIZE, canonicalSize(data)), true);
            // the size is replaced by its canonical value, other implicits are copied
            data.getModifiers(VaultGearModifier.AffixType.IMPLICIT).stream()
                    .filter(implicit -> implicit.getAttribute() != ModGearAttributes.JEWEL_SIZE)
                    .forEach(implicit -> lean.addModifier(VaultGearModifier.AffixType.IMPLICIT, copyOf(implicit), true));
        }

        // Unique jewels get an empty config, so every explicit affix goes through copyOf;
        // non-unique jewels also fall back to copyOf when no jewel tier config is loaded.
        var tierConfig = unique ? Optional.<VaultGearTierConfig>empty() : jewelTierConfig();
        for (var type : VaultGearModifier.AffixType.explicits()) {
            List<VaultGearModifier<?>> affixes = new ArrayList<>();
            for (var affix : data.getModifiers(type)) {
                affixes.add(tierConfig.<VaultGearModifier<?>>map(config -> canonicalAffix(affix, config)).orElseGet(() -> copyOf(affix)));
            }
            // Sorting by registry name makes two jewels with the same affixes produce the same
            // modifier order, whatever order they were rolled in.
            if (!unique) {
                // canonical order by attribute id
                affixes.sort(Comparator.comparing(modifier -> String.valueOf(modifier.getAttribute().getRegistryName())));
            }
            affixes.forEach(modifier -> lean.addModifier(type, modifier, true));
        }

        // The volatile keys are removed from the stack's own tag before writeLean, so the write
        // happens on a tag without them.
        var tag = stack.m_41784_();
        VOLATILE_TAG_KEYS.forEach(tag::m_128473_);
        lean.writeLean(stack);
        // The cache entry is dropped only after writeLean, so it is removed against the stack's
        // final data.
        GearDataCache.removeCache(stack);
    }

    /**
     * Throws IllegalArgumentException for an unknown attribute id. The jewel is written with one
     * suffix and then passed through makeLean, where canonicalSize (common, exactly one affix)
     * picks the recipe's crafted size and canonicalAffix re-derives the suffix when a tier config
     * exists.
     */
    public static ItemStack crafted(ResourceLocation attributeId) {
        var attribute = VaultGearAttributeRegistry.getAttribute(attributeId);
        if (attribute == null) {
            throw new IllegalArgumentException("Jewel recipe names an unknown attribute: " + attributeId);
        }
        var stack = new ItemStack(ModItems.JEWEL);
        var data = new JewelGearData();
        data.setState(VaultGearState.IDENTIFIED);
        data.setRarity(VaultGearRarity.COMMON);
        data.addModifier(VaultGearModifier.AffixType.SUFFIX, craftedAffix(attribute));
        data.writeLean(stack);
        makeLean(stack);
        return stack;
    }

    /**
     * Returns the current size (0 when none) for unique jewels or before configs load. A common
     * jewel with exactly one explicit affix uses the recipe's crafted size when configured.
     * Otherwise it is the minimum of the rarity's size range: a rarity configured as 30–50 gives
     * 30, and the current size is used if that rarity has no range.
     */
    public static int canonicalSize(VaultGearData data) {
        int currentSize = data.getFirstValue(ModGearAttributes.JEWEL_SIZE).orElse(0);
        if (data.getRarity() == VaultGearRarity.UNIQUE || !ModConfigs.isInitialized()) {
            return currentSize;
        }
        List<VaultGearModifier<?>> affixes = new ArrayList<>();
        for (var type : VaultGearModifier.AffixType.explicits()) {
            affixes.addAll(data.getModifiers(type));
        }
        if (data.getRarity() == VaultGearRarity.COMMON && affixes.size() == 1) {
            var craftedSize = ModConfigs.JEWEL_CRAFTING_RECIPES.getCraftedSize(affixes.get(0).getAttribute().getRegistryName());
            if (craftedSize.isPresent()) {
                return craftedSize.get();
            }
        }
        return ModConfigs.JEWEL_SIZE.getSize(data.getRarity()).map(IntRangeEntry::getMin).orElse(currentSize);
    }

    private static String rollTypeName(VaultGearRarity rarity) {
        return StringUtils.capitalize(rarity.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Empty both before configs are initialized and when the gear config has no entry for the
     * jewel item.
     */
    private static Optional<VaultGearTierConfig> jewelTierConfig() {
        if (!ModConfigs.isInitialized()) {
            return Optional.empty();
        }
        return Optional.ofNullable(ModConfigs.VAULT_GEAR_CONFIG.get(ModItems.JEWEL.getRegistryName()));
    }

    /**
     * When makeLean later runs, a non-legendary suffix is replaced again by canonicalAffix, which
     * rolls with its own Random(0L).
     */
    private static VaultGearModifier<?> craftedAffix(VaultGearAttribute<?> attribute) {
        // first tier of the attribute's suffix group, or a plain flag modifier without one
        return jewelTierConfig()
                .map(config -> groupForAttribute(config, attribute.getRegistryName()))
                .filter(group -> !group.isEmpty())
                .<VaultGearModifier<?>>map(group -> group.get(0).makeModifier(group, FIXED_ROLL))
                .orElseGet(() -> VaultGearModifier.cast(attribute, Boolean.TRUE));
    }

    /**
     * An affix with no matching group is copied as is. A fresh Random(0L) per call makes each
     * non-legendary affix of a group come out identical on every jewel.
     */
    private static VaultGearModifier<?> canonicalAffix(VaultGearModifier<?> affix, VaultGearTierConfig config) {
        var group = groupFor(config, affix);
        if (group == null || group.isEmpty()) {
            return copyOf(affix);
        }
        // The legendary category only counts when the group has more than one tier; in a
        // single-tier group it is rerolled like any other affix.
        boolean legendary = affix.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY) && group.size() > 1;
        if (!legendary) {
            return group.get(0).makeModifier(group, new Random(0L));
        }
        // legendary affixes keep their value, clamped into the legendary tier's range
        var clamped = clampedIntoLegendaryTier(affix, group);
        clamped.addCategory(VaultGearModifier.AffixCategory.LEGENDARY);
        return clamped;
    }

    /**
     * Bounds are inclusive, as clamp returns min or max themselves at the edges.
     */
    public record ValueRange<T>(T min, T max) {
    }

    /**
     * The value range the affix rolls within when it sits in its legendary tier.
     */
    public static <T> Optional<ValueRange<T>> legendaryRange(VaultGearModifier<T> affix) {
        // Empty when there is no config, no group for the affix, a group with only one tier, or a
        // generator that gives no min or max for the last tier.
        return jewelTierConfig()
                .map(config -> groupFor(config, affix))
                .filter(group -> group.size() > 1)
                .flatMap(group -> rangeOf(affix, group.get(group.size() - 1)));
    }

    @Nullable
    private static VaultGearTierConfig.ModifierTierGroup groupFor(VaultGearTierConfig config, VaultGearModifier<?> affix) {
        // The modifier's own identifier is tried first; only if that finds no group does the
        // search fall back to the attribute's suffix group.
        var group = config.getTierGroup(affix.getModifierIdentifier());
        return group != null ? group : groupForAttribute(config, affix.getAttribute().getRegistryName());
    }

    @Nullable
    private static VaultGearTierConfig.ModifierTierGroup groupForAttribute(VaultGearTierConfig config, @Nullable ResourceLocation attributeId) {
        // Only suffix groups are searched; the first group whose attribute equals the id wins, and
        // null comes back when none match or either input is missing.
        var suffixes = config.getModifierGroup(VaultGearTierConfig.ModifierAffixTagGroup.SUFFIX);
        if (suffixes == null || attributeId == null) {
            return null;
        }
        return suffixes.stream()
                .filter(group -> attributeId.equals(group.getAttribute()))
                .findFirst()
                .orElse(null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T, C> Optional<ValueRange<T>> rangeOf(VaultGearModifier<T> affix, VaultGearTierConfig.ModifierTier<C> tier) {
        var generator = (ConfigurableAttributeGenerator<T, C>) (ConfigurableAttributeGenerator) affix.getAttribute().getGenerator();
        // A one-element list makes the generator's minimum and maximum describe this tier alone.
        var configuration = Collections.singletonList(tier.getModifierConfiguration());
        var min = generator.getMinimumValue(configuration);
        var max = generator.getMaximumValue(configuration);
        if (min.isEmpty() || max.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ValueRange<>(min.get(), max.get()));
    }

    private static <T> VaultGearModifier<T> clampedIntoLegendaryTier(VaultGearModifier<T> affix, VaultGearTierConfig.ModifierTierGroup group) {
        // The last tier in the group is treated as the legendary tier.
        VaultGearTierConfig.ModifierTier<?> legendaryTier = (VaultGearTierConfig.ModifierTier<?>) group.get(group.size() - 1);
        // If the tier yields no range, the affix keeps its value unclamped.
        var value = rangeOf(affix, legendaryTier)
                .map(range -> clamp(affix.getValue(), range))
                .orElse(affix.getValue());
        VaultGearModifier<T> clamped = new VaultGearModifier<>(affix.getAttribute(), value);
        clamped.setRolledTier(legendaryTier.getModifierTier());
        // A null group name from the config is stored as an empty string.
        clamped.setModifierGroup(StringUtils.defaultString(group.getModifierGroup()));
        clamped.setModifierIdentifier(group.getIdentifier());
        return clamped;
    }

    @SuppressWarnings("unchecked")
    private static <T> T clamp(T value, ValueRange<T> range) {
        // Values that are not Comparable come back unchanged. For a range of 5–10, 12 becomes 10,
        // 3 becomes 5 and 7 stays 7.
        if (!(value instanceof Comparable<?>)) {
            return value;
        }
        var comparable = (Comparable<T>) value;
        if (comparable.compareTo(range.min()) < 0) {
            return range.min();
        }
        if (comparable.compareTo(range.max()) > 0) {
            return range.max();
        }
        return value;
    }

    private static <T> void copyAttribute(VaultGearData from, VaultGearData to, VaultGearAttribute<T> attribute) {
        // Only the first value of the attribute is carried over, replacing any existing value on
        // the target.
        from.getFirstValue(attribute).ifPresent(value -> to.createOrReplaceAttributeValue(attribute, value, true));
    }

    /**
     * Builds a new modifier carrying over attribute, value, rolled tier, group, identifier and
     * categories, so the lean data holds its own modifier objects rather than the source's.
     */
    private static <T> VaultGearModifier<T> copyOf(VaultGearModifier<T> modifier) {
        VaultGearModifier<T> copy = new VaultGearModifier<>(modifier.getAttribute(), modifier.getValue());
        copy.setRolledTier(modifier.getRolledTier());
        copy.setModifierGroup(modifier.getModifierGroup());
        copy.setModifierIdentifier(modifier.getModifierIdentifier());
        modifier.getCategories().forEach(copy::addCategory);
        return copy;
    }
}
