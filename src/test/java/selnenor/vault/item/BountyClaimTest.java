/*
 * Checks the claim step of the bounty board in a block test kit. A shared helper places and uses
 * the bounty block, takes the first offered scroll with a TAKE message and asserts it became
 * active. One test finishes that bounty with the admin command and claims it. It expects the
 * scroll gone, an offered scroll at the same index and renown raised by the scroll's paid renown.
 * The other test claims without finishing and expects nothing to change. Each test gets a new kit,
 * and teardown resets the player's board before clearing it.
 */
package selnenor.vault.item;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.bounty.board.PlayerBountyBoard;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.bounty.ServerboundBountyBoardActionMessage;
import selnenor.vault.network.message.bounty.ServerboundBountyBoardActionMessage.Action;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 48 (bounty board): a bounty taken at the table and finished is claimed there, paying its renown and writing a
 * fresh scroll into its slot; an unfinished bounty cannot be claimed.
 */
class BountyClaimTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        BountyBoardActions.resetBoard(kit.player(), true);
        kit.clear();
    }

    /**
     * Fails with an assertion error when no scroll on the board is offered; the returned scroll is
     * the object both tests look up in the board's list afterwards.
     */
    private BountyScroll takeFirstOffered() {
        kit.use(kit.place(ModBlocks.BOUNTY_BLOCK));
        BountyScroll offered = BountyBoardActions.boardOf(kit.player()).getScrolls().stream()
                .filter(BountyScroll::isOffered).findFirst().orElseThrow(() -> new AssertionError("the board offers nothing"));
        ModNetwork.sendToServer(ServerboundBountyBoardActionMessage.onScroll(Action.TAKE, offered.getId()));
        assertTrue(offered.isActive());
        return offered;
    }

    @Test
    void finishedBountyIsClaimedForRenownAndItsSlotRewritten() {
        BountyScroll taken = takeFirstOffered();
        PlayerBountyBoard board = BountyBoardActions.boardOf(kit.player());
        // The index is taken before the claim so the replacement can be checked at the same
        // position once the taken scroll has gone.
        int slot = board.getScrolls().indexOf(taken);
        int renownBefore = board.getRenown();

        // The command's reply text is passed as the failure message, so a wrong count shows what
        // the command said.
        String said = TestHost.run("/the_vault admin bounty complete");
        assertTrue(said.contains("Completed 1 bounty"), said);
        assertTrue(taken.isFinished());

        ModNetwork.sendToServer(ServerboundBountyBoardActionMessage.onScroll(Action.CLAIM, taken.getId()));

        List<BountyScroll> scrolls = board.getScrolls();
        assertFalse(scrolls.contains(taken));
        assertTrue(scrolls.get(slot).isOffered());
        // Paid renown is read from the taken scroll after the claim and added to the renown held
        // before it.
        assertEquals(renownBefore + taken.getPaidRenown(), board.getRenown());
    }

    @Test
    void activeBountyIsNotClaimed() {
        BountyScroll taken = takeFirstOffered();
        PlayerBountyBoard board = BountyBoardActions.boardOf(kit.player());
        int renownBefore = board.getRenown();

        ModNetwork.sendToServer(ServerboundBountyBoardActionMessage.onScroll(Action.CLAIM, taken.getId()));

        assertTrue(board.getScrolls().contains(taken));
        assertTrue(taken.isActive());
        assertEquals(renownBefore, board.getRenown());
    }
}
