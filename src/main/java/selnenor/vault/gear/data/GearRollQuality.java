/*
 * Re-expresses a rolled gear modifier at another item level while keeping how good the roll was.
 * Quality is measured either as a value's position inside its tier's numeric generator range or as
 * the tier's rank within its level band. atLevel uses normalTiersAt and normalTiersLike to choose
 * a target tier, valueAtQuality turns the kept quality back into a value on the generator's step
 * grid, and rebuild copies the old modifier's metadata onto that value. Tiers are split into
 * normal and elevated only by their minimum level, so every helper shares the same level
 * thresholds.
 */
package selnenor.vault.gear.data;

import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.DoubleAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.config.IntegerAttributeGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

public final class GearRollQuality {
    /** Quality used when a value has no measurable position in a range. */
    public static final double MIDDLE_QUALITY = 0.5D;
    /** Grade levels the two elevated bands sit above the normal tiers. */
    private static final int GREATER_OFFSET = 1;
    private static final int LEGENDARY_OFFSET = 2;
    /** A numeric range below this width is treated as a single value. */
    private static final double ZERO_WIDTH = 1.0E-9D;

    /** The numeric [min, max] a rolled value can come from, as doubles for int, float and double generators. */
    public record NumericRange(double low, double high) {
        /**
         * Linear position clamped to 0..1: for range 10..20, a value of 15 gives 0.5 and a value
         * of 25 clamps to 1. A width below ZERO_WIDTH returns MIDDLE_QUALITY instead of dividing
         * by a near-zero width.
         */
        double qualityOf(double value) {
            if (this.high - this.low < ZERO_WIDTH) {
                return MIDDLE_QUALITY;
            }
            return Math.max(0D, Math.min(1D, (value - this.low) / (this.high - this.low)));
        }
    }

    private GearRollQuality() {}

    /** 0 (worst) .. 1 (best), the modifier's position inside its own rolled tier's range, or
     * {@link #MIDDLE_QUALITY} when the rolled tier isn't in the group, the value isn't numeric or
     * the range has no width. */
    public static double qualityOf(VaultGearModifier<?> modifier, VaultGearTierConfig.ModifierTierGroup group) {
        // The lookup yields null when the modifier's tier number isn't in this group; every public
        // entry point falls back on that case instead of failing.
        VaultGearTierConfig.ModifierTier<?> rolled = group.getModifierForTier(modifier.getRolledTier());
        return rolled == null ? MIDDLE_QUALITY : qualityInside(rolled, modifier.getValue());
    }

    /** Grade levels above the normal tiers — 0 for a normal roll, {@link #GREATER_OFFSET} for a
     * Greater roll, {@link #LEGENDARY_OFFSET} for a Legendary one. Derived from the rolled tier's own
     * minimum level. */
    public static int gradeOffsetOf(VaultGearModifier<?> modifier, VaultGearTierConfig.ModifierTierGroup group) {
        VaultGearTierConfig.ModifierTier<?> rolled = group.getModifierForTier(modifier.getRolledTier());
        return rolled == null ? 0 : gradeOffset(rolled);
    }

    /** Rebuilds {@code modifier} for the tiers available at {@code toLevel}.
     * <p>
     * An elevated roll moves to the tier the same offset above the lowest normal tier at the target
     * level and keeps its quality inside its tier; without such a tier the modifier is returned unchanged.
     * <p>
     * A normal roll keeps its rank among the normal tiers of its own level band (or its quality inside
     * its tier when that band has a single tier) and picks the target tier by that rank. */
    public static VaultGearModifier<?> atLevel(VaultGearModifier<?> modifier, VaultGearTierConfig.ModifierTierGroup group,
                                               int toLevel, Random random) {
        VaultGearTierConfig.ModifierTier<?> rolled = group.getModifierForTier(modifier.getRolledTier());
        if (rolled == null) {
            return modifier; // rolled tier isn't in the group — nothing to keep
        }
        // This is empty when toLevel lies outside the level window of every normal tier, and then
        // nothing can be mapped.
        List<VaultGearTierConfig.ModifierTier<?>> targetBand = normalTiersAt(group, toLevel);
        if (targetBand.isEmpty()) {
            return modifier; // no normal band exists at that level
        }
        int gradeOffset = gradeOffset(rolled);
        VaultGearTierConfig.ModifierTier<?> target;
        double quality;
        if (gradeOffset > 0) {
            // the elevated tier sits the same offset above the lowest target tier
            target = group.getModifierForTier(targetBand.get(0).getModifierTier() + gradeOffset);
            if (target == null || gradeOffset(target) != gradeOffset) {
                return modifier;
            }
            quality = qualityInside(rolled, modifier.getValue());
        } else {
            List<VaultGearTierConfig.ModifierTier<?>> rolledBand = normalTiersLike(group, rolled);
            // a single-tier band has no rank, so the value's quality inside its tier is carried over
            double bandQuality = rolledBand.size() > 1 ? rankQuality(rolledBand, rolled) : qualityInside(rolled, modifier.getValue());
            if (targetBand.size() > 1) {
                // Continuing the example with a three-tier target band: round(0.75 * 2) =
                // round(1.5) = 2, because Math.round rounds halves up, so the top tier is chosen.
                target = targetBand.get((int) Math.round(bandQuality * (targetBand.size() - 1)));
                quality = MIDDLE_QUALITY; // the rank picks the tier, the value sits mid-range
            } else {
                target = targetBand.get(0);
                quality = bandQuality;
            }
        }
        // This is an identity comparison. Landing on the same tier returns the original, so its
        // exact value survives instead of being reset to mid-range.
        if (target == rolled) {
            return modifier;
        }
        // Effectively-final copy so the lambda below can capture it.
        VaultGearTierConfig.ModifierTier<?> chosen = target;
        Object value = valueAtQuality(chosen.getModifierConfiguration(), quality)
                .orElseGet(() -> chosen.makeModifier(group, random).getValue());
        return rebuild(modifier, group, chosen, value);
    }

    /** A copy of {@code modifier} with a new rolled tier and value — same attribute, group,
     * identifier, categories and time added. */
    public static VaultGearModifier<?> rebuild(VaultGearModifier<?> modifier, VaultGearTierConfig.ModifierTierGroup group,
                                               VaultGearTierConfig.ModifierTier<?> target, Object value) {
        // The unchecked cast lets a modifier be built from an untyped value. If the group's
        // attribute isn't registered, the original is returned untouched.
        VaultGearAttribute<Object> attribute = (VaultGearAttribute<Object>) VaultGearAttributeRegistry.getAttribute(group.getAttribute());
        if (attribute == null) {
            return modifier;
        }
        VaultGearModifier<Object> rebuilt = new VaultGearModifier<>(attribute, value);
        rebuilt.setRolledTier(target.getModifierTier());
        rebuilt.setModifierGroup(group.getModifierGroup());
        rebuilt.setModifierIdentifier(group.getIdentifier());
        // Categories and the added game time are carried over so the rebuilt modifier differs from
        // the original only in its tier and value.
        modifier.getCategories().forEach(rebuilt::addCategory);
        rebuilt.setGameTimeAdded(modifier.getGameTimeAdded());
        return rebuilt;
    }

    /** The value at {@code quality} (0..1) inside a numeric generator's range, snapped to the
     * generator's own step grid. */
    public static Optional<Object> valueAtQuality(Object configuration, double quality) {
        if (configuration instanceof IntegerAttributeGenerator.Range range) {
            // The step is clamped to at least 1. Example: min 2, max 10, step 3 gives 8/3 = 2
            // steps, so quality 0.5 yields 2 + 1*3 = 5 and quality 1 yields 8. Values always stay
            // on min + k*step.
            int steps = Math.max(0, (range.max - range.min) / Math.max(1, range.step));
            return Optional.of(range.min + (int) Math.round(quality * steps) * Math.max(1, range.step));
        }
        if (configuration instanceof FloatAttributeGenerator.Range range) {
            // A non-positive step gives zero steps, so every quality yields the minimum. Float
            // Math.round returns an int here, while the double branch below gets a long.
            int steps = range.getStep() <= 0.0F ? 0
                    : Math.round(Math.max(0.0F, range.getMax() - range.getMin()) / range.getStep());
            return Optional.of(range.getMin() + Math.round(quality * steps) * range.getStep());
        }
        if (configuration instanceof DoubleAttributeGenerator.Range range) {
            long steps = range.getStep() <= 0.0D ? 0L
                    : Math.round(Math.max(0.0D, range.getMax() - range.getMin()) / range.getStep());
            return Optional.of(range.getMin() + Math.round(quality * steps) * range.getStep());
        }
        return Optional.empty();
    }

    /** The numeric [min, max] of a generator configuration, empty when it isn't a numeric generator. */
    private static Optional<NumericRange> numericRange(Object configuration) {
        if (configuration instanceof IntegerAttributeGenerator.Range range) {
            return Optional.of(new NumericRange(range.min, range.max));
        }
        if (configuration instanceof FloatAttributeGenerator.Range range) {
            return Optional.of(new NumericRange(range.getMin(), range.getMax()));
        }
        if (configuration instanceof DoubleAttributeGenerator.Range range) {
            return Optional.of(new NumericRange(range.getMin(), range.getMax()));
        }
        return Optional.empty();
    }

    /** 0..1 by where {@code value} sits in {@code tier}'s own generator range. */
    private static double qualityInside(VaultGearTierConfig.ModifierTier<?> tier, Object value) {
        // A non-numeric value, or a tier whose generator isn't one of the three numeric ranges,
        // counts as MIDDLE_QUALITY.
        if (value instanceof Number number) {
            return numericRange(tier.getModifierConfiguration())
                    .map(range -> range.qualityOf(number.doubleValue()))
                    .orElse(MIDDLE_QUALITY);
        }
        return MIDDLE_QUALITY;
    }

    /** 0..1 by where {@code tier} ranks among {@code band}'s tiers. */
    private static double rankQuality(List<VaultGearTierConfig.ModifierTier<?>> band,
                                      VaultGearTierConfig.ModifierTier<?> tier) {
        // A tier missing from the band (index -1), or a band too small to rank, gets
        // MIDDLE_QUALITY.
        int index = band.indexOf(tier);
        if (index < 0 || band.size() < 2) {
            return MIDDLE_QUALITY;
        }
        // Example: index 2 in a five-tier band gives 2/4 = 0.5; the lowest tier is 0 and the
        // highest is 1.
        return (double) index / (band.size() - 1);
    }

    private static int gradeOffset(VaultGearTierConfig.ModifierTier<?> tier) {
        // A minimum level of 102 or more gives LEGENDARY_OFFSET, and exactly 101 gives
        // GREATER_OFFSET. The 101 boundary matches isNormal, so normal tiers always have offset 0.
        if (tier.getMinLevel() >= 102) {
            return LEGENDARY_OFFSET;
        }
        if (tier.getMinLevel() >= 101) {
            return GREATER_OFFSET;
        }
        return 0;
    }

    private static boolean isNormal(VaultGearTierConfig.ModifierTier<?> tier) {
        return tier.getMinLevel() < 101;
    }

    /** The normal-grade tiers available at {@code level}, sorted by tier. */
    static List<VaultGearTierConfig.ModifierTier<?>> normalTiersAt(VaultGearTierConfig.ModifierTierGroup group, int level) {
        List<VaultGearTierConfig.ModifierTier<?>> band = new ArrayList<>();
        for (VaultGearTierConfig.ModifierTier<?> tier : group) {
            // A negative maximum level means no upper bound. For example, a tier with min 0 and
            // max -1 is included at every level from 0 up.
            if (isNormal(tier) && tier.getMinLevel() <= level && (tier.getMaxLevel() < 0 || tier.getMaxLevel() >= level)) {
                band.add(tier);
            }
        }
        // Sorting by tier number puts the lowest tier at index 0, which atLevel uses as the base
        // for elevated offsets and for rank-to-index mapping.
        band.sort(Comparator.comparingInt(VaultGearTierConfig.ModifierTier::getModifierTier));
        return band;
    }

    /** The normal-grade tiers spanning the same level band as {@code tier} — empty when {@code tier}
     * is itself an elevated roll. */
    private static List<VaultGearTierConfig.ModifierTier<?>> normalTiersLike(VaultGearTierConfig.ModifierTierGroup group,
                                                                             VaultGearTierConfig.ModifierTier<?> tier) {
        List<VaultGearTierConfig.ModifierTier<?>> band = new ArrayList<>();
        if (!isNormal(tier)) {
            return band;
        }
        for (VaultGearTierConfig.ModifierTier<?> other : group) {
            // Band membership requires identical minimum and maximum levels. Tiers whose level
            // windows merely overlap are not counted.
            if (isNormal(other) && other.getMinLevel() == tier.getMinLevel() && other.getMaxLevel() == tier.getMaxLevel()) {
                band.add(other);
            }
        }
        band.sort(Comparator.comparingInt(VaultGearTierConfig.ModifierTier::getModifierTier));
        return band;
    }
}
