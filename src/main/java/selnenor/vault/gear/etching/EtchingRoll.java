/*
 * Reads an etched stack's roll, which is the first modifier of the etching's attribute, together
 * with its greed tier and the config tier matching its group. Comparisons such as upgrade checks,
 * same-variant checks, merging best numbers and above-minimum checks all work on
 * EtchingHelper.valuesByKey, a keyed map of the value's parts, so numbers are compared key by key
 * and non-numeric parts must match. Greed tiers also map to brackets that pick a pair of name
 * colours. Instances hold only final fields and nothing here changes the stack.
 */
package selnenor.vault.gear.etching;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.util.Throuple;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Read-only view of the etching roll on an item stack, with the greed tier it was rolled at.
 * Empty when the configs are not initialized.
 */
public final class EtchingRoll {
    // Name base colours, indexed by greed bracket.
    private static final int[] BRACKET_BASE_RGB = {
        0xC0834A,
        0xFCBA03,
        0xFFE27A,
        0xFFF1C9
    };

    // Brightened name colours, indexed by greed bracket.
    private static final int[] BRACKET_BRIGHT_RGB = {
        0xFFE2C4,
        0xFFF8E0,
        0xFFFFF2,
        0xFFFFFF
    };

    /**
     * Example: greed tier 7 falls in bracket 1, tier 23 would be 4 but is capped at the last index
     * 3, and a negative tier gives 0. Both colour arrays are indexed by this bracket, so they must
     * have the same length.
     */
    private static final int GREED_TIERS_PER_COLOUR = 5;
    private static final int UNKNOWN_BRACKET = 1; // used for a stack without an etching roll

    private final VaultGearModifier<?> modifier;
    private final int greedTier;
    /**
     * Null when no group matches or the group has no tier at this greed tier; then both bounds are
     * empty.
     */
    private final @Nullable EtchingTierConfig.EtchingModifierTier<?> rolledTier;

    private EtchingRoll(
            VaultGearModifier<?> modifier, int greedTier, @Nullable EtchingTierConfig.EtchingModifierTier<?> rolledTier) {
        this.modifier = modifier;
        this.greedTier = greedTier;
        this.rolledTier = rolledTier;
    }

    /** Resolves the etching of the given stack, empty for non-etched or unconfigured gear. */
    public static Optional<EtchingRoll> of(ItemStack stackWithEtching) {
        if (!ModConfigs.isInitialized()) {
            return Optional.empty();
        }
        VaultGearData data = VaultGearData.read(stackWithEtching);
        ResourceLocation etching = data.getFirstValue(ModGearAttributes.ETCHING).orElse(null);
        if (etching == null) {
            return Optional.empty();
        }
        VaultGearAttribute<?> attribute = EtchingHelper.attributeOf(etching);
        VaultEtchingConfig.EtchingEntry config = ModConfigs.ETCHINGS.getEtchingConfig(etching);
        if (attribute == null || config == null) {
            return Optional.empty();
        }
        // Defaults to 0 when the gear stores no greed tier.
        int greedTier = data.getFirstValue(ModGearAttributes.GREED_TIER).orElse(0);
        // The first modifier of the etching's attribute is taken as its roll.
        for (VaultGearAttributeInstance<?> instance : data.getModifiers(attribute, VaultGearData.Type.ALL)) {
            if (instance instanceof VaultGearModifier<?> rolled) {
                return Optional.of(new EtchingRoll(rolled, greedTier, findRolledTier(config, attribute, rolled, greedTier)));
            }
        }
        return Optional.empty();
    }

    /**
     * The name colours of a stack's etching by its greed bracket; a stack without an etching
     * roll uses {@link #UNKNOWN_BRACKET}.
     */
    public static NameColors nameColorsOf(ItemStack stackWithEtching) {
        // The index is always in bounds, since bracketOfGreedTier caps it at the last entry.
        int bracket = of(stackWithEtching).map(EtchingRoll::bracket).orElse(UNKNOWN_BRACKET);
        return new NameColors(BRACKET_BASE_RGB[bracket], BRACKET_BRIGHT_RGB[bracket]);
    }

    public VaultGearModifier<?> getModifier() {
        return modifier;
    }

    public int getGreedTier() {
        return greedTier;
    }

    /**
     * Asks the attribute's generator for the minimum over the single rolled tier configuration.
     */
    public Optional<?> getMinimumValue() {
        return rolledTier == null
                ? Optional.empty()
                : generatorOf(modifier).getMinimumValue(Collections.singletonList(rolledTier.getModifierConfiguration()));
    }

    public Optional<?> getMaximumValue() {
        return rolledTier == null
                ? Optional.empty()
                : generatorOf(modifier).getMaximumValue(Collections.singletonList(rolledTier.getModifierConfiguration()));
    }

    public boolean canBeReplaced() {
        return modifier.canBeModified();
    }

    /**
     * Whether the roll's value carries any number.
     */
    public boolean hasRolledNumbers() {
        // A value made only of text parts gives false.
        return valuesByKey().values().stream().anyMatch(Number.class::isInstance);
    }

    /**
     * Whether this roll has the same keys and non-numeric values as the other, every number
     * equal or higher and at least one higher.
     */
    public boolean isUpgradeOver(EtchingRoll current) {
        Map<String, ?> upgradeValues = valuesByKey();
        Map<String, ?> currentValues = current.valuesByKey();
        // Example: current {a:5, b:"x"} and this {a:6, b:"x"} give true. Equal numbers give false
        // because none is higher, and differing key sets give false.
        if (!upgradeValues.keySet().equals(currentValues.keySet())) {
            return false;
        }
        boolean anyNumberHigher = false;
        for (Map.Entry<String, ?> upgradeEntry : upgradeValues.entrySet()) {
            Object upgradeValue = upgradeEntry.getValue();
            Object currentValue = currentValues.get(upgradeEntry.getKey());
            if (upgradeValue instanceof Number upgradeNumber && currentValue instanceof Number currentNumber) {
                int comparison = Double.compare(upgradeNumber.doubleValue(), currentNumber.doubleValue());
                if (comparison < 0) {
                    return false;
                }
                anyNumberHigher |= comparison > 0;
            } else if (!Objects.equals(upgradeValue, currentValue)) {
                return false;
            }
        }
        return anyNumberHigher;
    }

    /**
     * Whether both rolls are the same variant, same attribute and same non-numeric values.
     */
    public boolean hasSameVariant(EtchingRoll other) {
        // The attributes are compared by identity. Numbers may differ freely as long as both sides
        // hold a number at that key.
        if (modifier.getAttribute() != other.modifier.getAttribute()) {
            return false;
        }
        Map<String, ?> values = valuesByKey();
        Map<String, ?> otherValues = other.valuesByKey();
        return values.keySet().equals(otherValues.keySet())
                && values.entrySet().stream()
                        .allMatch(entry -> entry.getValue() instanceof Number
                                        && otherValues.get(entry.getKey()) instanceof Number
                                || Objects.equals(entry.getValue(), otherValues.get(entry.getKey())));
    }

    /**
     * This roll with each number raised to the higher of it and the learned roll's.
     */
    public VaultGearModifier<?> withBestNumbersFrom(EtchingRoll learned) {
        // Where the shapes differ, the learned roll's parts win, as bestNumbers returns the
        // learned value.
        return withBestNumbers(modifier, learned.modifier);
    }

    /**
     * The baseline modifier with each number raised to the higher of it and the learned
     * modifier's; other parts are taken from the learned value.
     */
    public static VaultGearModifier<?> withBestNumbers(VaultGearModifier<?> baseline, VaultGearModifier<?> learned) {
        // Only the value changes; the rolled tier, group and identifier stay the baseline's.
        return copyWithValue(baseline, bestNumbers(baseline.getValue(), learned.getValue()));
    }

    /**
     * Whether any number of the roll is above its tier's minimum.
     */
    public boolean isAboveMinimum() {
        Map<String, ?> minimums = EtchingHelper.valuesByKey(getMinimumValue());
        return valuesByKey().entrySet().stream().anyMatch(entry -> {
            Object value = entry.getValue();
            if (value instanceof Number number) {
                Object minimum = minimums.get(entry.getKey());
                // A key with no numeric minimum never counts, so a roll without a known tier range
                // can report false.
                return minimum instanceof Number floor && number.doubleValue() > floor.doubleValue();
            }
            return false;
        });
    }

    private static Object bestNumbers(Object baseline, Object learned) {
        if (baseline instanceof Number baselineNumber && learned instanceof Number learnedNumber) {
            // On a tie the baseline is kept. Example: baseline Pair(3, "x") with learned Pair(5,
            // "y") gives Pair(5, "y").
            return learnedNumber.doubleValue() > baselineNumber.doubleValue() ? learned : baseline;
        }
        if (baseline instanceof Pair<?, ?> baselinePair && learned instanceof Pair<?, ?> learnedPair) {
            return Pair.of(
                    bestNumbers(baselinePair.getFirst(), learnedPair.getFirst()),
                    bestNumbers(baselinePair.getSecond(), learnedPair.getSecond()));
        }
        if (baseline instanceof Throuple<?, ?, ?> baselineThrouple
                && learned instanceof Throuple<?, ?, ?> learnedThrouple) {
            return Throuple.of(
                    bestNumbers(baselineThrouple.getFirst(), learnedThrouple.getFirst()),
                    bestNumbers(baselineThrouple.getSecond(), learnedThrouple.getSecond()),
                    bestNumbers(baselineThrouple.getThird(), learnedThrouple.getThird()));
        }
        // Non-numeric parts, and values of differing shapes, take the learned value whole.
        return learned;
    }

    /**
     * A modifier with the given value that keeps the template's rolled tier, group and identifier.
     */
    public static <T> VaultGearModifier<T> copyWithValue(VaultGearModifier<T> template, Object value) {
        // Builds a new modifier of the template's attribute rather than changing the template.
        VaultGearModifier<T> copy = VaultGearModifier.cast(template.getAttribute(), value);
        copy.setRolledTier(template.getRolledTier());
        copy.setModifierGroup(template.getModifierGroup());
        copy.setModifierIdentifier(template.getModifierIdentifier());
        return copy;
    }

    private Map<String, ?> valuesByKey() {
        return EtchingHelper.valuesByKey(Optional.of(modifier.getValue()));
    }

    private int bracket() {
        return bracketOfGreedTier(greedTier);
    }

    private static int bracketOfGreedTier(int greedTier) {
        // Divides the greed tier, floored at 0, by GREED_TIERS_PER_COLOUR, then caps the result at
        // the last colour index.
        return Math.min(Math.max(0, greedTier) / GREED_TIERS_PER_COLOUR, BRACKET_BASE_RGB.length - 1);
    }

    /** The base colour of the greed bracket a greed tier falls in. */
    public static int bracketBaseRgbOfGreedTier(int greedTier) {
        return BRACKET_BASE_RGB[bracketOfGreedTier(greedTier)];
    }

    private static @Nullable EtchingTierConfig.EtchingModifierTier<?> findRolledTier(
            VaultEtchingConfig.EtchingEntry config, VaultGearAttribute<?> attribute, VaultGearModifier<?> modifier,
            int greedTier) {
        EtchingTierConfig.EtchingModifierTierGroup rolledGroup = null;
        // An exact identifier match anywhere wins. Without one, the first group whose attribute
        // matches is used; for example, groups [A, B] of the same attribute where B's identifier
        // matches give B.
        for (EtchingTierConfig.EtchingModifierTierGroup group : config.getAttributes()) {
            if (group.getIdentifier().equals(modifier.getModifierIdentifier())) {
                rolledGroup = group;
                break; // exact identifier match
            }
            // Otherwise the first group of the same attribute.
            if (rolledGroup == null && group.getAttribute().equals(attribute.getRegistryName())) {
                rolledGroup = group;
            }
        }
        // The matched group may still have no tier at this greed tier, which gives null.
        return rolledGroup == null ? null : rolledGroup.getTierForGreedTier(greedTier);
    }

    @SuppressWarnings("unchecked")
    private static ConfigurableAttributeGenerator<Object, Object> generatorOf(
            VaultGearModifier<?> modifier) {
        return (ConfigurableAttributeGenerator<Object, Object>) modifier.getAttribute().getGenerator();
    }

    /**
     * Holds the base and brightened colour values of one bracket.
     */
    public record NameColors(int baseRgb, int brightRgb) {}
}
