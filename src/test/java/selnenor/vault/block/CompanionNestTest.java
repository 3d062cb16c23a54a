/*
 * Places a companion nest and checks that the kit sees no drops there. It then calls the block's
 * break hook with the player and expects exactly one companion egg.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import static org.junit.jupiter.api.Assertions.*;

/** Job 53: a player breaking a companion nest gets a companion egg floating above it. */
class CompanionNestTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void breakingTheNestReleasesACompanionEgg() {
        BlockPos pos = kit.place(ModBlocks.COMPANION_NEST);
        BlockState state = kit.level().m_8055_(pos);
        // Nothing is dropped on placement, so the egg counted afterwards comes from the hook call.
        assertTrue(kit.drops(pos).isEmpty());

        // Calls the hook directly rather than breaking the block, so the nest's reaction to the
        // player is what gets tested.
        state.m_60734_().m_5707_(kit.level(), pos, state, kit.player());

        assertEquals(1, kit.drops(pos).stream().filter(s -> s.m_150930_(ModItems.COMPANION_EGG)).count(), kit.drops(pos).toString());
    }
}
