/*
 * Checks two admin commands through TestHost.run. Giving a loot statue named Alex should add one
 * statue whose BlockEntityTag stores that nickname, and the stacks found are emptied afterward.
 * Team task set_progress should answer an incomplete argument list without failing, and should
 * report an unknown task.
 */
package selnenor.vault.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The loot statue is given, and team task progress answers instead of failing. */
class StatueAndTeamTaskCommandsTest {

    @Test
    void giveLootStatueGivesTheNamedStatue() {
        ServerPlayer me = TestHost.get().getPlayer();
        String out = TestHost.run("/the_vault give loot_statue Alex");
        // The statues are collected before the try so the finally block empties the same stacks
        // even if an assertion fails.
        List<ItemStack> statues = me.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(ModBlocks.LOOT_STATUE.m_5456_())).toList();
        try {
            // The command's output is the failure message, to show why no statue or more than one
            // arrived.
            assertEquals(1, statues.size(), out);
            assertEquals("Alex", statues.get(0).m_41698_("BlockEntityTag").m_128461_("PlayerNickname"));
        } finally {
            statues.forEach(stack -> stack.m_41764_(0));
        }
    }

    @Test
    void teamTaskSetProgressAnswers() {
        String partial = TestHost.run("/the_vault admin team_tasks set_progress some_team");
        assertFalse(partial.contains("command.failed"), partial);
        String full = TestHost.run("/the_vault admin team_tasks set_progress some_team no_task 3");
        // With every argument given, an unknown task must be reported by name rather than as a
        // failure.
        assertTrue(full.contains("Task not found"), full);
    }
}
