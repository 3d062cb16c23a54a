/*
 * Holds a min and max from config and rolls a decimal between them; getRandom is the only logic,
 * while the getters just expose the bounds as configured.
 */
package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;

/**
 * A decimal range; a roll is uniform between min and max.
 */
public class FloatRangeEntry {

    @Expose
    private float min;
    @Expose
    private float max;

    public FloatRangeEntry(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return this.min;
    }

    public float getMax() {
        return this.max;
    }

    public float getRandom(RandomSource random) {
        // A max equal to or below min gives min without drawing from the source, so 2..1 rolls 2.
        if (this.max <= this.min) {
            return this.min;
        }
        return this.min + random.nextFloat() * (this.max - this.min);
    }
}
