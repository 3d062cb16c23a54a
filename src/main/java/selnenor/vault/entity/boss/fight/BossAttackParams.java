/*
 * Provides a read-only lookup of one attack's numeric settings; an absent key throws an error
 * naming the attack and the key instead of defaulting.
 */
package selnenor.vault.entity.boss.fight;

import java.util.Map;

/**
 * The config values one boss attack uses, keyed by param name.
 */
public record BossAttackParams(String attackId, Map<String, Double> values) {
    public double get(String key) {
        Double value = values.get(key);
        if (value == null) {
            throw new IllegalStateException("Boss attack " + attackId + " has no param " + key);
        }

        return value;
    }

    public float getFloat(String key) {
        return (float) get(key);
    }

    public int getTicks(String key) {
        // The value is rounded, so 12.5 becomes 13 and 12.4 becomes 12.
        return (int) Math.round(get(key));
    }
}
