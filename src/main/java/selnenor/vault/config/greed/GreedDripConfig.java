/*
 * Holds five greed drip tuning values from greed/greed_drip.json and returns them as floats or an
 * int. The values are kept boxed so that any left out of the file read as null, and
 * fillMissingDefaults then puts a default into each null one. reset clears all five and refills
 * them, while onLoad fills only the gaps and rejects a negative or NaN wornToughnessPerLevel.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;

import javax.annotation.Nullable;

/**
 * Tuning values for the greed drip gear (greed/greed_drip.json).
 */
public class GreedDripConfig extends Config {

    @Expose private Double successOddsPerLevel;
    @Expose private Double successFloor;
    @Expose private Double heldDamagePerLevel;
    @Expose private Double wornToughnessPerLevel;
    @Expose private Integer broadcastFromLevel;

    @Override
    public String getName() {
        return "greed/greed_drip";
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        // Values missing from the file get their defaults.
        fillMissingDefaults();
        // The negated >= test also rejects NaN, which a plain < 0 check would let through.
        if (!(this.wornToughnessPerLevel >= 0.0)) {
            throw new IllegalStateException("greed/greed_drip.json wornToughnessPerLevel " + this.wornToughnessPerLevel
                                                    + " must not be negative");
        }
    }

    @Override
    protected void reset() {
        // Clearing every field first makes fillMissingDefaults write all of the defaults, not only
        // the ones for absent values.
        this.successOddsPerLevel = null;
        this.successFloor = null;
        this.heldDamagePerLevel = null;
        this.wornToughnessPerLevel = null;
        this.broadcastFromLevel = null;
        fillMissingDefaults();
    }

    private void fillMissingDefaults() {
        if (this.successOddsPerLevel == null) {
            this.successOddsPerLevel = 0.9D;
        }
        if (this.successFloor == null) {
            this.successFloor = 0.2D;
        }
        if (this.heldDamagePerLevel == null) {
            this.heldDamagePerLevel = 0.04D;
        }
        if (this.wornToughnessPerLevel == null) {
            this.wornToughnessPerLevel = 0.0139D;
        }
        if (this.broadcastFromLevel == null) {
            this.broadcastFromLevel = 10;
        }
    }

    public float getSuccessOddsPerLevel() {
        // floatValue narrows the stored double; the getters rely on reset or onLoad having filled
        // every field first.
        return this.successOddsPerLevel.floatValue();
    }

    public float getSuccessFloor() {
        return this.successFloor.floatValue();
    }

    public float getHeldDamagePerLevel() {
        return this.heldDamagePerLevel.floatValue();
    }

    public float getWornToughnessPerLevel() {
        return this.wornToughnessPerLevel.floatValue();
    }

    /** The level from which broadcasts start. */
    public int getBroadcastFromLevel() {
        return this.broadcastFromLevel;
    }
}
