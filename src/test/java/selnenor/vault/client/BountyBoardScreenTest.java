/*
 * Uses the bounty table as a BlockTestKit player and checks the BountyBoardScreen and the
 * ClientBountyBoardData it reads. Setup runs client setup, closes any open screen and records
 * where the player stands. Teardown resets the board, clears the kit, moves the player back and
 * closes the screen. The test takes every offered bounty on the server and checks that the same
 * screen stays open while the client's taken list fills up to the slot count.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.client.data.ClientBountyBoardData;
import selnenor.vault.client.gui.screen.bounty.BountyBoardScreen;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 32 with client job 11: using the bounty table opens the board on the client and keeps it in step. */
class BountyBoardScreenTest {

    private BlockTestKit kit;
    /**
     * Saved so teardown can return the player after the test moves them beside the table.
     */
    private Vec3 standingAt;

    @BeforeEach
    void setUp() {
        ClientSide.clientSetup();
        // Whatever an earlier test left open on the client.
        ClientSide.closeScreen();
        kit = new BlockTestKit();
        standingAt = kit.player().m_20182_();
    }

    @AfterEach
    void tearDown() {
        // The board is reset while the kit's player still exists, before the kit is cleared.
        BountyBoardActions.resetBoard(kit.player(), true);
        kit.clear();
        kit.player().m_6021_(standingAt.f_82479_, standingAt.f_82480_, standingAt.f_82481_);
        ClientSide.closeScreen();
    }

    @Test
    void usingTheTableOpensTheBoardAndTakenBountiesFillTheSlots() {
        BlockPos table = kit.place(ModBlocks.BOUNTY_BLOCK);
        // For a table at (x, y, z) the player moves to (x + 0.5, y + 1, z + 2.5), above and beside
        // it.
        kit.player().m_6021_(table.m_123341_() + 0.5, table.m_123342_() + 1, table.m_123343_() + 2.5);
        kit.use(table);

        BountyBoardScreen screen = assertInstanceOf(BountyBoardScreen.class, ClientSide.mc().f_91080_);
        ClientSide.draw(screen);
        assertTrue(ClientBountyBoardData.canTakeABounty());
        assertTrue(ClientBountyBoardData.getTakenScrolls().isEmpty());

        int slots = BountyBoardActions.getActiveSlots(kit.player());
        // Only scrolls marked offered are collected; the next assertion needs more of them than
        // there are slots, so taking them all runs into the slot limit.
        List<BountyScroll> offered = BountyBoardActions.boardOf(kit.player()).getScrolls().stream().filter(BountyScroll::isOffered).toList();
        assertTrue(offered.size() > slots, "the board offers more bounties than there are slots");
        // Every offered scroll is taken, including those beyond the slot count; the later check
        // expects exactly slots taken, so the extra takes must add nothing.
        for (BountyScroll scroll : offered) {
            BountyBoardActions.take(kit.player(), scroll.getId());
        }

        // The open screen was refreshed, not replaced, and the client knows every slot is taken.
        assertSame(screen, ClientSide.mc().f_91080_);
        ClientSide.draw(screen);
        assertEquals(slots, ClientBountyBoardData.getTakenScrolls().size());
        assertFalse(ClientBountyBoardData.canTakeABounty());
    }
}
