/*
 * Builds text keys for modifier lines so a line can be named by a string and found again on the
 * same gear data. Each key joins the affix type and modifier group and is numbered when a group
 * repeats. find rebuilds all keys on each call and returns the line whose key matches.
 */
package selnenor.vault.gear.marks;

import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * String keys for individual modifier lines.
 *
 * <p>Format {@code TYPE:modifierGroup[#n]}, where {@code #n} numbers repeats of the same group.
 */
public final class GearLineKeys {

    private static final String TYPE_SEPARATOR = ":";
    private static final String REPEAT_SEPARATOR = "#";

    private GearLineKeys() {
    }

    /**
     * Numbering follows AffixType declaration order and each type's modifier order. For example,
     * two lines of type T and group G get T:G and T:G#2, because the first occurrence has no
     * suffix. A stored key only finds the same line again if that order is unchanged.
     */
    public static Map<VaultGearModifier<?>, String> keysOf(ReadOnlyVaultGearData data) {
        Map<VaultGearModifier<?>, String> keys = new HashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                String base = type.name() + TYPE_SEPARATOR + modifier.getModifierGroup();
                int count = seen.merge(base, 1, Integer::sum);
                keys.put(modifier, count == 1 ? base : base + REPEAT_SEPARATOR + count);
            }
        }
        return keys;
    }

    /**
     * A linear search over a freshly built key map; an empty key or an unknown key returns empty.
     */
    public static Optional<VaultGearModifier<?>> find(ReadOnlyVaultGearData data, String key) {
        if (key.isEmpty()) {
            return Optional.empty();
        }
        for (Map.Entry<VaultGearModifier<?>, String> entry : keysOf(data).entrySet()) {
            if (entry.getValue().equals(key)) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }
}
