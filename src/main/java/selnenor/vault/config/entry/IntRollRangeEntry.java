package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;

/**
 * A whole-number range rolled in steps: min, min + step, ... up to max. For example 10..20 with
 * step 5 rolls 10, 15 or 20.
 */
public class IntRollRangeEntry {

    @Expose
    private int min;
    @Expose
    private int max;
    @Expose
    private int step;

    public IntRollRangeEntry(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public int getMin() {
        return this.min;
    }

    public int getMax() {
        return this.max;
    }

    public int getStep() {
        return this.step;
    }

    private int steps() {
        if (this.max <= this.min) {
            return 0;
        }
        return this.step <= 0 ? this.max - this.min : (this.max - this.min) / this.step;
    }

    private int stepSize() {
        return this.step <= 0 ? 1 : this.step;
    }

    public int getRandom(RandomSource random) {
        return this.min + random.nextInt(this.steps() + 1) * this.stepSize();
    }

    /** The highest value a roll can give, which is max only when the steps land on it. */
    public int getRolledMaximum() {
        return this.min + this.steps() * this.stepSize();
    }
}
