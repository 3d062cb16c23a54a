package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

/**
 * A whole-number range, both ends included. A roll is uniform over min..max; a max below min rolls
 * min.
 */
public class IntRangeEntry {

    /** The range 0..0. */
    public static final IntRangeEntry EMPTY = new IntRangeEntry(0, 0);

    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    @Expose
    private int min;
    @Expose
    private int max;

    public IntRangeEntry(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return this.min;
    }

    public int getMax() {
        return this.max;
    }

    public int getRandom() {
        return this.getRandom(RANDOM);
    }

    public int getRandom(RandomSource random) {
        if (this.max <= this.min) {
            return this.min;
        }
        return this.min + random.nextInt(this.max - this.min + 1);
    }

    /** min up to the middle, e.g. 1..4 gives 1..2 and 1..5 gives 1..3. */
    public IntRangeEntry lowerHalf() {
        return new IntRangeEntry(this.min, this.min + (this.max - this.min) / 2);
    }

    /** The middle up to max, e.g. 1..4 gives 3..4 and 1..5 gives 3..5. */
    public IntRangeEntry upperHalf() {
        return new IntRangeEntry(this.min + (this.max - this.min + 1) / 2, this.max);
    }

    @Override
    public String toString() {
        return this.min == this.max ? String.valueOf(this.min) : this.min + "-" + this.max;
    }
}
