/*
 * Checks that the compass mode wheel and the vault map are gated by research held in the server's
 * PlayerResearchesData. join() fetches that data and looks up the compass research by
 * CompassAccess.RESEARCH. leave() removes the research and empties the research tree so the next
 * test starts locked. The tests call EquippedItemActions.openCompass and VaultMapAccess, then read
 * the open screen or captured output.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.VaultCompassScreen;
import selnenor.vault.client.map.VaultMapAccess;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CompassAccess;
import selnenor.vault.research.type.Research;
import selnenor.vault.research.ResearchTree;
import selnenor.vault.research.StageManager;
import selnenor.vault.world.data.PlayerResearchesData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 11 (compass): the worn compass opens its mode wheel only once the server says it is researched. */
class CompassScreenTest {

    private LocalPlayer local;
    private PlayerResearchesData researches;
    private Research compass;

    @BeforeEach
    void join() {
        ClientSide.closeScreen();
        local = ClientSide.joinLocalPlayer();
        researches = PlayerResearchesData.get(ClientSide.host().getServer());
        compass = ModConfigs.RESEARCHES.getByName(CompassAccess.RESEARCH);
    }

    @AfterEach
    void leave() {
        researches.removeResearch(ClientSide.player(), compass);
        StageManager.RESEARCH_TREE = ResearchTree.empty();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    @Test
    void wheelOpensOnlyAfterTheResearchIsSynced() {
        // With an empty research tree and no compass research, opening the compass shows no
        // screen.
        StageManager.RESEARCH_TREE = ResearchTree.empty();
        EquippedItemActions.openCompass(local);
        assertNull(ClientSide.mc().f_91080_);

        researches.research(ClientSide.player(), compass, false);
        EquippedItemActions.openCompass(local);
        // Once the research is granted, the same call opens a VaultCompassScreen, which is then
        // drawn.
        VaultCompassScreen screen = assertInstanceOf(VaultCompassScreen.class, ClientSide.mc().f_91080_);
        ClientSide.draw(screen);

        // After the research is removed and the screen closed, opening fails again, so the
        // research is checked on each open.
        researches.removeResearch(ClientSide.player(), compass);
        ClientSide.closeScreen();
        EquippedItemActions.openCompass(local);
        assertNull(ClientSide.mc().f_91080_);
    }

    // The vault map (its key in a vault) opens once the Vault Map research is learnt on the research screen.
    @Test
    void theVaultMapOpensOnceItsResearchIsSynced() {
        Research map = ModConfigs.RESEARCHES.getByName("Vault Map");
        researches.research(ClientSide.player(), map, false);
        try {
            // With the research held, a new vault with a random id reports no lock.
            assertEquals(VaultMapAccess.Lock.NONE, VaultMapAccess.findLock(local, new Vault().set(Vault.ID, UUID.randomUUID())));
        } finally {
            // Removed in finally so a failed assertion does not leave the research granted for
            // other tests.
            researches.removeResearch(ClientSide.player(), map);
        }
    }

    // Without their research, the compass and the vault map say so on the action bar in words.
    @Test
    void theLockedCompassAndMapSayWhyInWords() {
        StageManager.RESEARCH_TREE = ResearchTree.empty();
        // The real System.out is kept so it is put back even if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream told = new ByteArrayOutputStream();
        try {
            // The locked hints are read from standard output, captured here as UTF-8 text.
            System.setOut(new PrintStream(told, true, StandardCharsets.UTF_8));
            EquippedItemActions.openCompass(local);
            VaultMapAccess.showLockHint(local, VaultMapAccess.Lock.NEEDS_RESEARCH);
        } finally {
            System.setOut(out);
        }
        String shown = told.toString(StandardCharsets.UTF_8);
        // Both hints must appear; the captured text is passed as the failure message.
        assertTrue(shown.contains("needs the Vault Compass research") && shown.contains("needs the Vault Map research"), shown);
    }
}
