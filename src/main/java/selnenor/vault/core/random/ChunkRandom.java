package selnenor.vault.core.random;

import net.minecraft.core.BlockPos;

/**
 * A random that is re-seeded from a world seed and a position, so every roll made for one region,
 * one block or one decorator is the same each time it is made.
 */
public class ChunkRandom extends JavaRandom {

    protected ChunkRandom(long seed) {
        super(seed);
    }

    /**
     * A random with an arbitrary seed, meant to be re-seeded with one of the set*Seed methods.
     */
    public static ChunkRandom any() {
        return new ChunkRandom(System.nanoTime());
    }

    /**
     * Seeds from the world seed and a region's grid coordinates, mixed with a salt that keeps
     * different uses of the same region apart.
     */
    public long setRegionSeed(long worldSeed, int regionX, int regionZ, long salt) {
        this.setSeed(worldSeed);
        long a = this.nextLong() | 1L;
        long b = this.nextLong() | 1L;
        long seed = (long) regionX * a + (long) regionZ * b ^ worldSeed ^ salt;
        this.setSeed(seed);
        return seed;
    }

    /**
     * Seeds from the world seed and a block position with a salt.
     */
    public long setBlockSeed(long worldSeed, int x, int y, int z, long salt) {
        this.setSeed(worldSeed);
        long a = this.nextLong() | 1L;
        long b = this.nextLong() | 1L;
        long c = this.nextLong() | 1L;
        long seed = (long) x * a + (long) y * b + (long) z * c ^ worldSeed ^ salt;
        this.setSeed(seed);
        return seed;
    }

    public long setBlockSeed(long worldSeed, BlockPos pos, long salt) {
        return this.setBlockSeed(worldSeed, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), salt);
    }

    /**
     * Seeds for a decorator at a horizontal position: the position part is derived first, then the
     * salt is added to it.
     */
    public long setDecoratorSeed(long worldSeed, int x, int z, long salt) {
        this.setSeed(worldSeed);
        long a = this.nextLong() | 1L;
        long b = this.nextLong() | 1L;
        long population = (long) x * a + (long) z * b ^ worldSeed;
        long seed = population + salt;
        this.setSeed(seed);
        return seed;
    }
}
