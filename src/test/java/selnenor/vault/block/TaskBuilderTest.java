/*
 * Places the task builder and checks the layout it builds from the configured team tasks. It
 * expects one 3x3 stone base per task, width bases to a row, ahead of the player's facing, with a
 * task pillar above each base's centre holding that task's id. tearDown sets every block in a box
 * around the builder to air except the builder's own position.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.TaskPillarTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.Task;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 47: placing the task builder lays a 3x3 stone base with a task pillar for each team task, in front of the placer. */
class TaskBuilderTest {

    private BlockTestKit kit;
    private BlockPos pos;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        if (pos != null) {
            BlockPos.m_121940_(pos.m_142082_(-16, -1, -16), pos.m_142082_(16, 1, 16))
                    .forEach(p -> { if (!p.equals(pos)) kit.level().m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3); });
        }
        kit.clear();
    }

    @Test
    void eachTeamTaskGetsAPillarOnAStoneBase() {
        List<Task> tasks = ModConfigs.TEAM_TASKS.streamTasks().toList();
        assertFalse(tasks.isEmpty(), "the shipped team task config names tasks");
        pos = kit.place(ModBlocks.TASK_BUILDER);
        Direction dir = kit.player().m_6350_();
        int width = ModConfigs.TEAM_TASKS.width;
        // The first base starts one block down and one ahead of the builder, shifted sideways by
        // width * 3 / 2; for a width of 3 that is 9 / 2 = 4 blocks.
        BlockPos start = pos.m_7495_().m_142300_(dir).m_5484_(dir.m_122428_(), width * 3 / 2);
        for (int i = 0; i < tasks.size(); i++) {
            // Task i sits in column i % width and row i / width, with bases 3 blocks apart; with a
            // width of 3, task 4 is 3 blocks across and 3 ahead of start.
            BlockPos corner = start.m_5484_(dir.m_122427_(), (i % width) * 3).m_5484_(dir, (i / width) * 3);
            // One step forward, one across and one up from the corner puts the pillar above the
            // base's centre; the corner and the far corner, two steps each way, are both checked
            // for stone.
            BlockPos pillar = corner.m_5484_(dir, 1).m_5484_(dir.m_122427_(), 1).m_7494_();
            assertEquals(Blocks.f_50069_, kit.level().m_8055_(corner).m_60734_());
            assertEquals(Blocks.f_50069_, kit.level().m_8055_(corner.m_5484_(dir, 2).m_5484_(dir.m_122427_(), 2)).m_60734_());
            assertEquals(ModBlocks.TASK_PILLAR, kit.level().m_8055_(pillar).m_60734_());
            assertEquals(tasks.get(i).getId(), ((TaskPillarTileEntity) kit.tile(pillar)).getTaskId());
        }
    }
}
