package selnenor.vault.core.world.processor;

import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * What tile processors may look at while a template is placed: the vault (none outside vaults) and
 * randomness. Randomness for a position is drawn from a source seeded by the position and this
 * context's seed, so a tile gets the same roll whatever order tiles are processed in.
 */
public class ProcessorContext {

    private static final long BLOCK_SALT = 0x5DEECE66DL;

    @Nullable
    private final Vault vault;
    private final RandomSource random;
    private final long seed;
    /**
     * The position this thread last drew for and how many draws it had in a row, so processors
     * chained on one tile get different sources while every tile starts from the same one.
     */
    private final ThreadLocal<Draw> lastDraw = ThreadLocal.withInitial(Draw::new);

    public ProcessorContext(@Nullable Vault vault, RandomSource random) {
        this.vault = vault;
        this.random = random;
        this.seed = random.getSeed();
    }

    @Nullable
    public Vault getVault() {
        return this.vault;
    }

    /**
     * A source for one position; a null position gives the shared source.
     */
    public RandomSource getRandom(@Nullable BlockPos pos) {
        if (pos == null) {
            return this.random;
        }

        Draw last = this.lastDraw.get();
        last.count = pos.equals(last.pos) ? last.count + 1 : 0;
        last.pos = pos.m_7949_();
        ChunkRandom random = ChunkRandom.any();
        random.setBlockSeed(this.seed, pos, BLOCK_SALT);
        // A further draw in a row is re-seeded from the one before it; a nearby seed would give
        // nearly the same first rolls.
        for (int i = 0; i < last.count; i++) {
            random.setSeed(random.nextLong());
        }
        return random;
    }

    /**
     * A source for one object being processed (a template or a piece): seeded by this context
     * and the object's hash, so the same object draws the same values in the same context.
     */
    public RandomSource getRandom(Object key) {
        if (key instanceof BlockPos pos) {
            return this.getRandom(pos);
        }

        ChunkRandom random = ChunkRandom.any();
        random.setDecoratorSeed(this.seed, key.hashCode(), 0, BLOCK_SALT);
        return random;
    }

    private static final class Draw {
        private BlockPos pos;
        private int count;
    }
}
