/*
 * Checks that the client keeps one caster greed look per entity id, as
 * ClientboundCasterGreedPowersMessage delivers it through ClientSide.toClient. A later message for
 * the same id replaces the look, a none message removes it, and forgetOnLogout empties the map and
 * resets the mastermind-ready flag. All of it lives in ClientCasterGreedPowers statics, so tests
 * share it.
 */
package selnenor.vault.client;

import selnenor.vault.client.data.ClientCasterGreedPowers;
import selnenor.vault.network.message.ClientboundCasterGreedPowersMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client job 20 (caster greed powers): the server's per-caster looks are kept until cleared or logout. */
class CasterGreedPowersTest {

    /**
     * Clears the shared static looks and flag after each test, so a failed assertion leaves
     * nothing behind for the next one.
     */
    @AfterEach
    void forget() {
        ClientCasterGreedPowers.forgetOnLogout(null);
    }

    @Test
    void looksAreReplacedClearedByAnEmptyLookAndForgottenAtLogout() {
        ClientSide.toClient(new ClientboundCasterGreedPowersMessage(7, 3, -1L));
        // This second message for id 7 replaces the first outright. Its notes read 0, not 3, and
        // the flashpoint check answers true for 100 but false for 101.
        ClientSide.toClient(new ClientboundCasterGreedPowersMessage(7, 0, 100L));
        ClientSide.toClient(new ClientboundCasterGreedPowersMessage(8, 2, -1L));
        ClientCasterGreedPowers.Look look = ClientCasterGreedPowers.looksByEntityId().get(7);
        assertEquals(0, look.crescendoNotes());
        assertTrue(look.isFlashpointIgnited(100L));
        assertFalse(look.isFlashpointIgnited(101L));

        ClientSide.toClient(ClientboundCasterGreedPowersMessage.none(7));
        assertFalse(ClientCasterGreedPowers.looksByEntityId().containsKey(7));
        ClientCasterGreedPowers.setMastermindCastReady(true);

        ClientCasterGreedPowers.forgetOnLogout(null);
        assertTrue(ClientCasterGreedPowers.looksByEntityId().isEmpty());
        assertFalse(ClientCasterGreedPowers.isMastermindCastReady());
    }
}
