package selnenor.vault.core.random;

/**
 * The mod's source of randomness. Deterministic rolls (per vault, per region, per block) seed one
 * with setSeed or the seed helpers of ChunkRandom; everything else uses JavaRandom.ofNanoTime().
 */
public interface RandomSource {

    /**
     * The seed last set.
     */
    long getSeed();

    void setSeed(long seed);

    /**
     * A value in [0, bound). The bound must be positive.
     */
    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    /**
     * A value in [0, 1).
     */
    float nextFloat();

    /**
     * A value in [0, 1).
     */
    double nextDouble();

    /**
     * A value in [0, bound).
     */
    default double nextDouble(double bound) {
        return this.nextDouble() * bound;
    }
}
