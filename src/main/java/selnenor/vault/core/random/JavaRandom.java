package selnenor.vault.core.random;

import java.util.Random;

/**
 * RandomSource backed by java.util.Random's linear congruential generator: the same seed gives
 * the same sequence as a java.util.Random with that seed.
 */
public class JavaRandom implements RandomSource {

    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;

    private final Random random;
    /**
     * The seed last set, as given (before Random scrambles it).
     */
    private long seed;

    protected JavaRandom(long seed) {
        this.random = new Random(seed);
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
    public void setSeed(long seed) {
        this.random.setSeed(seed);
        this.seed = seed;
    }

    @Override
    public int nextInt(int bound) {
        return this.random.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return this.random.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return this.random.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return this.random.nextFloat();
    }

    @Override
    public double nextDouble() {
        return this.random.nextDouble();
    }
}
