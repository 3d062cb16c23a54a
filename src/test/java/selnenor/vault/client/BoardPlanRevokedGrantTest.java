/*
 * Drives a BoardPlan by hand: a mutable list and an AtomicInteger give the plan the server's
 * learned nodes and revision through lambdas, so each test can change them between calls.
 * catchUpWithServer is called after each server change, and applyDueChanges comes last, before the
 * plan is read. In both tests the server lists node "a" at revision 1 and drops it at revision 2
 * before any queued change is applied.
 */
package selnenor.vault.client;

import org.junit.jupiter.api.Test;
import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.gui.screen.player.board.BoardPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** A node the server takes back while its grant is still queued is not drawn as learned. */
class BoardPlanRevokedGrantTest {

    @Test
    void aGrantStillQueuedWhenTheServerDropsTheNodeNeverApplies() {
        List<String> server = new ArrayList<>();
        AtomicInteger revision = new AtomicInteger();
        // The send callback discards whatever it is given, and the answer supplier stays at 0 in
        // this test.
        BoardPlan plan = new BoardPlan(() -> server, revision::get, () -> 0, sent -> {}, 0, 0);
        server.add("a");
        revision.set(1);
        plan.catchUpWithServer();
        server.clear();
        revision.set(2);
        // The second catch-up sees revision 2 with an empty list, so the grant queued at revision
        // 1 has to be dropped before applyDueChanges runs.
        plan.catchUpWithServer();
        plan.applyDueChanges();
        assertEquals(List.of(), plan.getShownLearned());
    }

    @Test
    void aConfirmedNodeTakenBackBeforeItsGrantAppliesStopsCommitting() {
        List<String> server = new ArrayList<>();
        AtomicInteger revision = new AtomicInteger();
        AtomicInteger answer = new AtomicInteger();
        BoardPlan plan = new BoardPlan(() -> server, revision::get, answer::get, sent -> {}, 0, 0);
        // The player plans and confirms "a" first, so a request is outstanding when the server's
        // list, revision and answer all move to 1.
        plan.plan("a");
        plan.confirmPending();
        server.add("a");
        revision.set(1);
        answer.set(1);
        plan.catchUpWithServer();
        server.clear();
        revision.set(2);
        plan.catchUpWithServer();
        plan.applyDueChanges();
        // Taking the node back leaves it AVAILABLE rather than learned, and isBusy being false
        // shows no commit is left waiting.
        assertEquals(BoardNodeState.AVAILABLE, plan.getState("a", true));
        assertFalse(plan.isBusy());
    }
}
