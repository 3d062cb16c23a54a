package selnenor.vault.audit.blocks;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import static org.junit.jupiter.api.Assertions.*;

/** Job 53: a player who breaks a companion nest (the game's break action) gets a companion egg floating above it. */
class BlockBreakTest {

    private final BlockTestKit kit = new BlockTestKit();

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void breakingTheNestReleasesAnEgg() {
        BlockPos pos = kit.place(ModBlocks.COMPANION_NEST);

        assertTrue(kit.player().f_8941_.m_9280_(pos));

        assertTrue(kit.level().m_8055_(pos).m_60795_());
        assertEquals(1, kit.drops(pos).stream().filter(s -> s.m_150930_(ModItems.COMPANION_EGG)).count(), kit.drops(pos).toString());
    }
}
