/*
 * Builds a dragon room in a server level from the test host: a controller block whose zone is
 * loaded from NBT, and one path node keyed "a" six blocks east. A goblin is placed at a spawn
 * point two blocks east, and the controller is asked for a path goal on that key. The goal is
 * started, the goblin is moved onto the node, its navigation is stopped and the goal is ticked
 * once. The finally block removes the goblin and sets both positions to Blocks.f_50016_'s default
 * state.
 */
package selnenor.vault.block;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.DragonPathNodeBlockEntity;
import selnenor.vault.block.entity.challenge.DragonRoomControllerTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.entity.entity.DragonTreasureGoblinEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A treasure goblin reaching the last point of its path, its navigation already stopped, ends the path. */
class DragonPathGoalTest {

    @Test
    void reachingTheLastPointEndsThePath() {
        ServerLevel level = TestHost.get().getServer().m_129783_();
        BlockPos pos = new BlockPos(-900, 70, -900);
        BlockPos spawn = pos.m_142082_(2, 0, 0);
        BlockPos node = pos.m_142082_(6, 0, 0);
        level.m_7731_(pos, ModBlocks.DRAGON_ROOM_CONTROLLER.m_49966_(), 3);
        level.m_7731_(node, ModBlocks.DRAGON_PATH_NODE.m_49966_(), 3);
        DragonTreasureGoblinEntity goblin = ModEntities.DRAGON_TREASURE_GOBLIN.m_20615_(level);
        try {
            DragonRoomControllerTileEntity controller = (DragonRoomControllerTileEntity) level.m_7702_(pos);
            CompoundTag room = new CompoundTag();
            // The zone spans -8 to 8 on x and z and -2 to 8 on y; the spawn and node offsets of 2
            // and 6 fall within those bounds.
            room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(-8, -2, -8, 8, 8, 8)).orElseThrow());
            controller.m_142466_(room);
            ((DragonPathNodeBlockEntity) level.m_7702_(node)).setPathKey("a");
            // Centres the goblin on the spawn block by adding 0.5 to each coordinate.
            goblin.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_() + 0.5, spawn.m_123343_() + 0.5);

            // orElseThrow fails the test if the controller offers no goal for key "a".
            Goal goal = controller.createPathGoal(goblin, spawn, "a").orElseThrow();
            goal.m_8056_();
            goblin.m_6034_(node.m_123341_() + 0.5, node.m_123342_() + 0.5, node.m_123343_() + 0.5);
            // Navigation is stopped before the tick, so the goblin stands on the last point with
            // no active path.
            goblin.m_21573_().m_26573_();
            goal.m_8037_();

            // m_8045_ returning false after that single tick means the goal will not continue.
            assertFalse(goal.m_8045_(), "the path is finished");
        } finally {
            goblin.m_146870_();
            level.m_7731_(node, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
