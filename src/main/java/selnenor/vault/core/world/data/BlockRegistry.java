package selnenor.vault.core.world.data;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Numbers every registered block by its place in the block registry, so blocks can be stored and
 * compared as small ints. The table is rebuilt when a block is asked for that it does not hold
 * yet (blocks registered after the first lookup); a block not registered at all gets -1.
 */
public final class BlockRegistry {

    private static volatile Object2IntMap<Block> ids = new Object2IntOpenHashMap<>();

    private BlockRegistry() {
    }

    public static int getIdForBlock(Block block) {
        Object2IntMap<Block> table = ids;

        if (table.containsKey(block)) {
            return table.getInt(block);
        }

        synchronized (BlockRegistry.class) {
            if (!ids.containsKey(block)) {
                Object2IntMap<Block> rebuilt = new Object2IntOpenHashMap<>();
                int index = 0;

                for (Block registered : ForgeRegistries.BLOCKS) {
                    rebuilt.put(registered, index++);
                }

                ids = rebuilt;
            }

            return ids.containsKey(block) ? ids.getInt(block) : -1;
        }
    }
}
