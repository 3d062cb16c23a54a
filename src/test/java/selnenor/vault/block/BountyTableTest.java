/*
 * Checks the bounty table on the server side: using a placed table fills the player's board. A
 * take request sent over the mod's network then makes the first offered scroll active, but the
 * scroll stays offered once the kit has cleared the table. Both tests keep the scroll object
 * returned by firstOffered and read its state after the send.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.bounty.ServerboundBountyBoardActionMessage;
import selnenor.vault.network.message.bounty.ServerboundBountyBoardActionMessage.Action;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 45: using the bounty table fills the player's board with offered bounties; one is taken from the board while at
 * the table, and not once the table is gone.
 */
class BountyTableTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        // Resets the player's board before the kit is cleared, so offered scrolls from one test
        // are not left on it.
        BountyBoardActions.resetBoard(kit.player(), false);
        kit.clear();
    }

    /**
     * Returns the first scroll on the board that is still offered, and fails the test with a
     * readable AssertionError when the table put none there.
     */
    private BountyScroll firstOffered() {
        return BountyBoardActions.boardOf(kit.player()).getScrolls().stream().filter(BountyScroll::isOffered).findFirst()
                .orElseThrow(() -> new AssertionError("the board offers nothing"));
    }

    @Test
    void tableFillsTheBoardAndABountyIsTakenThere() {
        BlockPos pos = kit.place(ModBlocks.BOUNTY_BLOCK);
        kit.use(pos);
        BountyScroll offered = firstOffered();

        ModNetwork.sendToServer(ServerboundBountyBoardActionMessage.onScroll(Action.TAKE, offered.getId()));

        assertTrue(offered.isActive());
    }

    @Test
    void nothingIsTakenOnceTheTableIsGone() {
        BlockPos pos = kit.place(ModBlocks.BOUNTY_BLOCK);
        kit.use(pos);
        BountyScroll offered = firstOffered();
        // Removes the placed table before the request, so the take is attempted with no table
        // present.
        kit.clear();

        ModNetwork.sendToServer(ServerboundBountyBoardActionMessage.onScroll(Action.TAKE, offered.getId()));

        // The scroll kept from before the request must still be offered, so the request changed
        // nothing.
        assertTrue(offered.isOffered());
    }
}
