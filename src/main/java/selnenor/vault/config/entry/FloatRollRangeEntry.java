package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;

/**
 * A decimal range rolled in steps: min, min + step, ... up to max. For example 0.1..0.2 with step
 * 0.05 rolls 0.1, 0.15 or 0.2. A step of 0 or less rolls any value between min and max.
 */
public class FloatRollRangeEntry {

    @Expose
    private float min;
    @Expose
    private float max;
    @Expose
    private float step;

    public FloatRollRangeEntry(float min, float max, float step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public float getMin() {
        return this.min;
    }

    public float getMax() {
        return this.max;
    }

    public float getStep() {
        return this.step;
    }

    private int steps() {
        if (this.max <= this.min || this.step <= 0.0F) {
            return 0;
        }
        // The small epsilon keeps 0.3 / 0.1 from counting as 2.9999.
        return (int) Math.floor((this.max - this.min) / this.step + 1.0E-4F);
    }

    public float getRandom(RandomSource random) {
        if (this.max <= this.min) {
            return this.min;
        }
        if (this.step <= 0.0F) {
            return this.min + random.nextFloat() * (this.max - this.min);
        }
        return Math.min(this.max, this.min + random.nextInt(this.steps() + 1) * this.step);
    }

    /** The highest value a roll can give. */
    public float getRolledMaximum() {
        if (this.max <= this.min || this.step <= 0.0F) {
            return Math.max(this.min, this.max);
        }
        return Math.min(this.max, this.min + this.steps() * this.step);
    }
}
