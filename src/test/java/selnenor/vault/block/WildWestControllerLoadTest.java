/*
 * Loads a wild west controller's block entity from a hand-built tag that holds two spawn positions
 * encoded with the mod's block-position adapter. It then saves the entity again and checks that
 * both entries come back in order. The block is placed at a fixed position and replaced with air
 * in finally, even when an assertion fails.
 */
package selnenor.vault.block;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.WildWestControllerTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A wild west controller keeps the spawn positions it was saved with. */
class WildWestControllerLoadTest {

    @Test
    void savedSpawnPositionsSurviveALoad() {
        ServerLevel level = TestHost.get().getServer().m_129783_();
        BlockPos pos = new BlockPos(-900, 70, 900);
        level.m_7731_(pos, ModBlocks.WILD_WEST_CONTROLLER.m_49966_(), 3);
        try {
            ListTag positions = new ListTag();
            // writeNbt returns an Optional and ifPresent adds only a tag that was written, so the
            // size check of 2 below also fails if the adapter declines a position.
            Adapters.BLOCK_POS.writeNbt(new BlockPos(3, 1, -2)).ifPresent(positions::add);
            Adapters.BLOCK_POS.writeNbt(new BlockPos(-4, 1, 5)).ifPresent(positions::add);
            CompoundTag room = new CompoundTag();
            room.m_128365_("spawnPositions", positions);
            WildWestControllerTileEntity controller = (WildWestControllerTileEntity) level.m_7702_(pos);
            controller.m_142466_(room);

            // The list is read back out of the freshly saved tag. Index 1 must decode to the
            // second position written, which shows that order is kept.
            ListTag saved = (ListTag) controller.m_187480_().m_128423_("spawnPositions");
            assertEquals(2, saved.size());
            assertEquals(new BlockPos(-4, 1, 5), Adapters.BLOCK_POS.readNbt(saved.get(1)).orElseThrow());
        } finally {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
