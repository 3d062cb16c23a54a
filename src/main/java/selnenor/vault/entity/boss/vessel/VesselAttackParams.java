package selnenor.vault.entity.boss.vessel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolved parameter values for one attack.
 *
 * Strict on purpose: asking for a parameter that isn't there is a config error and throws.
 */
public record VesselAttackParams(String attackId, Map<String, Double> values) {

    /**
     * A missing key throws naming the attack and the config file instead of falling back to a
     * default.
     */
    public double get(String key) {
        Double value = this.values.get(key);
        if (value == null) {
            throw new IllegalStateException("Vessel attack '" + this.attackId + "' has no param '" + key
                    + "' in greed/vessel_fight.json");
        }
        return value;
    }

    public boolean has(String key) {
        return this.values.containsKey(key);
    }

    /** A copy with one value replaced. */
    public VesselAttackParams withValue(String key, double value) {
        Map<String, Double> changed = new LinkedHashMap<>(this.values);
        changed.put(key, value);
        return new VesselAttackParams(this.attackId, changed);
    }

    public float getFloat(String key) {
        return (float) this.get(key);
    }

    /**
     * Rounds half up: 12.5 gives 13 and -0.5 gives 0.
     */
    public int ticks(String key) {
        return (int) Math.round(this.get(key));
    }

    /**
     * Same rounding as ticks.
     */
    public int count(String key) {
        return (int) Math.round(this.get(key));
    }
}
