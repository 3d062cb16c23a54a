/*
 * Lists the stat kinds a trait stack can modify, each with a lowercase string id, and resolves ids
 * back to constants.
 */
package selnenor.vault.entity.boss.trait;

import java.util.Locale;
import java.util.Optional;

public enum ModifierType {
    NONE("none"),
    HEALTH("health"),
    DAMAGE("damage"),
    ABILITY_HASTE("ability_haste");

    private final String id;
    ModifierType(String id) {
        this.id = id;
    }
    public String getId() {
        return this.id;
    }

    /**
     * Lookup ignores case because input is lowercased with the root locale, so "HEALTH" finds
     * HEALTH. Null, empty or unknown ids give an empty Optional instead of throwing.
     */
    public static Optional<ModifierType> fromId(String id) {
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }

        String normalized = id.toLowerCase(Locale.ROOT);
        for (ModifierType type : ModifierType.values()) {
            if (type.id.equals(normalized)) {
                return Optional.of(type);
            }
        }

        return Optional.empty();
    }

}
