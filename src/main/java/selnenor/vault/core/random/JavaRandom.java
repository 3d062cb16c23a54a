package selnenor.vault.core.random;

import java.util.Random;

/**
 * RandomSource backed by java.util.Random's linear congruential generator, so it can also be
 * handed to code that takes a java.util.Random.
 */
public class JavaRandom extends Random implements RandomSource {

    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;

    /**
     * The seed last set, as given (before Random scrambles it).
     */
    private long seed;

    protected JavaRandom(long seed) {
        super(seed);
        this.seed = seed;
    }

    /**
     * Seeded from the clock: a fresh, non-reproducible roll.
     */
    public static JavaRandom ofNanoTime() {
        return new JavaRandom(System.nanoTime());
    }

    /**
     * Uses the seed as java.util.Random would: the same seed gives the same sequence.
     */
    public static JavaRandom ofInternal(long seed) {
        return new JavaRandom(seed);
    }

    /**
     * Scrambles the seed first, so close seeds (such as consecutive ids) start far apart.
     */
    public static JavaRandom ofScrambled(long seed) {
        return new JavaRandom((seed ^ MULTIPLIER) & MASK);
    }

    @Override
    public long getSeed() {
        return this.seed;
    }

    @Override
    public synchronized void setSeed(long seed) {
        super.setSeed(seed);
        this.seed = seed;
    }
}
