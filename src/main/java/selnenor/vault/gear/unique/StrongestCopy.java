/*
 * Reduces every worn copy of a gear attribute to one value by asking the wearer's attribute
 * snapshot to merge the copies. Floats take the maximum, booleans are true if any copy is, and
 * pairs and ints pick the copy that ranks highest. Each entity overload first checks that the
 * wearer can have a snapshot and returns a neutral result otherwise (0, false or empty). Otherwise
 * it defers to the matching snapshot overload.
 */
package selnenor.vault.gear.unique;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.world.entity.LivingEntity;

/**
 * Reads the strongest copy of a gear attribute from a wearer's attribute snapshot.
 */
public final class StrongestCopy {

    private StrongestCopy() {}

    /**
     * A wearer without a snapshot reads as 0, which the Skydive and Spearhead checks treat as not
     * worn.
     */
    public static float of(LivingEntity wearer, VaultGearAttribute<Float> attribute) {
        return AttributeSnapshotHelper.canHaveSnapshot(wearer)
                ? of(AttributeSnapshotHelper.getInstance().getSnapshot(wearer), attribute)
                : 0.0F;
    }

    public static float of(AttributeSnapshot snapshot, VaultGearAttribute<Float> attribute) {
        return snapshot.getAttributeValue(attribute, VaultGearAttributeTypeMerger.floatMax());
    }

    public static boolean isWorn(LivingEntity wearer, VaultGearAttribute<Boolean> attribute) {
        return AttributeSnapshotHelper.canHaveSnapshot(wearer)
                && AttributeSnapshotHelper.getInstance().getSnapshot(wearer)
                        .getAttributeValue(attribute, VaultGearAttributeTypeMerger.anyTrue());
    }

    public static Optional<Pair<Float, Float>> pairOf(LivingEntity wearer, VaultGearAttribute<Pair<Float, Float>> attribute) {
        return AttributeSnapshotHelper.canHaveSnapshot(wearer)
                    ? pairOf(AttributeSnapshotHelper.getInstance().getSnapshot(wearer), attribute)
                    : Optional.empty();
    }

    public static Optional<Pair<Float, Float>> pairOf(AttributeSnapshot snapshot, VaultGearAttribute<Pair<Float, Float>> attribute) {
        // Pairs are compared by their first number only, and the second number comes along with
        // whichever copy wins. An empty copy list gives an empty result.
        return snapshot.getAttributeValue(attribute, VaultGearAttributeTypeMerger.asList())
                .stream()
                .max(Comparator.comparingDouble(Pair::getFirst));
    }

    public static OptionalInt intOf(LivingEntity wearer, VaultGearAttribute<Integer> attribute) {
        return AttributeSnapshotHelper.canHaveSnapshot(wearer)
                ? intOf(AttributeSnapshotHelper.getInstance().getSnapshot(wearer), attribute)
                : OptionalInt.empty();
    }

    public static OptionalInt intOf(AttributeSnapshot snapshot, VaultGearAttribute<Integer> attribute) {
        // Copies are ranked by rankOf rather than by their raw integer, so an attribute that is
        // stronger when shown lower picks the copy with the smallest shown number.
        return snapshot.getAttributeValue(attribute, VaultGearAttributeTypeMerger.asList())
                .stream()
                .max(Comparator.comparingDouble(
                        copy -> rankOf(attribute, (Object) copy)))
                .map(OptionalInt::of)
                .orElseGet(OptionalInt::empty);
    }

    /**
     * Ranks one copy's rolled value by its first shown number (1.0 when none is shown), negated
     * when the attribute is stronger when shown lower.
     */
    public static double rankOf(VaultGearAttribute<?> attribute, Object copy) {
        Map<String, Double> shown = attribute.shownNumbersOf(copy);
        // Example: shown numbers 0.3 and 0.5 on an attribute that is stronger when shown lower
        // rank as -0.3 and -0.5, so the 0.3 copy wins the maximum.
        double firstShownNumber = shown.isEmpty() ? 1.0 : shown.values().iterator().next();
        return attribute.isStrongerWhenShownLower() ? -firstShownNumber : firstShownNumber;
    }
}
