/*
 * Sets the server to MIXED mode and the local player's vault level to PICK_LEVEL, then clears the
 * player's pick so the server sends pick state to the client. pickerFromTheServer turns that
 * pending pick into an open VaultModePickScreen on one END-phase client tick. The tests pick
 * buttons by index, clicking each choice twice, and read the result back from VaultModeRules on
 * the server. restore clears the pick, puts back the mode and level saved in setup, sends a
 * ClientboundVaultModePickMessage with false to the client and closes it.
 */
package selnenor.vault.client;

import selnenor.vault.client.data.ClientVaultModePick;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.screen.VaultModePickScreen;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultModeRules;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Gui job 5 (vault mode): in a mixed-mode world a level-20 player is asked to pick; the picker opens on the client,
 * the pick goes to the server and the server's answer ends the pick on the client.
 */
class VaultModePickScreenTest {

    /**
     * Saved in setup before being changed, so restore can put them back.
     */
    private String modeBefore;
    private int levelBefore;

    private static MinecraftServer server() {
        // Every server call goes through the host that ClientSide holds.
        return ClientSide.host().getServer();
    }

    @BeforeEach
    void mixedWorldAtPickLevel() {
        // Whatever an earlier test left open on the client.
        ClientSide.host();
        ClientSide.closeScreen();
        ClientSide.joinLocalPlayer();
        // The mode is saved by m_7912_ and later passed back to setMode in that form.
        modeBefore = VaultModeRules.getServerMode(server()).m_7912_();
        levelBefore = PlayerVaultStatsData.get(server()).getVaultStats(ClientSide.player()).getVaultLevel();
        server().m_129900_().m_46170_(ModGameRules.MODE).setMode(VaultMode.MIXED.m_7912_(), server());
        // The level must be exactly PICK_LEVEL for the player to be asked.
        PlayerVaultStatsData.get(server()).setVaultLevel(ClientSide.player(), VaultModeRules.PICK_LEVEL);
        // Clearing the pick makes the server send the pick state, as it does at login.
        VaultModeRules.setPick(server(), ClientSide.player().m_142081_(), null);
    }

    @AfterEach
    void restore() {
        // The pick is cleared before the mode and level are restored.
        VaultModeRules.setPick(server(), ClientSide.player().m_142081_(), null);
        server().m_129900_().m_46170_(ModGameRules.MODE).setMode(modeBefore, server());
        PlayerVaultStatsData.get(server()).setVaultLevel(ClientSide.player(), levelBefore);
        // A pick message with false goes straight to the client before the screen closes.
        ClientSide.toClient(new selnenor.vault.network.message.ClientboundVaultModePickMessage(false));
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    private static VaultModePickScreen pickerFromTheServer() {
        // The pick must already be pending from setup; the client tick then opens the picker.
        assertTrue(ClientVaultModePick.isPending());
        ClientVaultModePick.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        VaultModePickScreen picker = assertInstanceOf(VaultModePickScreen.class, ClientSide.mc().f_91080_);
        ClientSide.draw(picker);
        return picker;
    }

    @Test
    void pickingAModeTwiceClickedSetsItOnTheServerAndEndsThePick() {
        VaultModePickScreen picker = pickerFromTheServer();
        // Buttons are in display order; index 1 is the one that must lead to NORMAL.
        NineSliceButtonElement<?> normal = ClientSide.buttons(picker).get(1);
        ClientSide.click(picker, normal);
        // One click leaves the picker open; only a second click on the same button picks.
        assertSame(picker, ClientSide.mc().f_91080_);
        ClientSide.click(picker, normal);

        assertEquals(VaultMode.NORMAL, VaultModeRules.getPlayerMode(server(), ClientSide.player().m_142081_()));
        assertFalse(ClientVaultModePick.isPending());
        // After the server's answer the pick ends and no screen is open.
        assertNull(ClientSide.mc().f_91080_);
    }

    @Test
    void hardcoreAsksAgainAndBackReturnsToThePicker() {
        VaultModePickScreen picker = pickerFromTheServer();
        // Index 2 is the button that must lead to HARDCORE.
        NineSliceButtonElement<?> hardcore = ClientSide.buttons(picker).get(2);
        ClientSide.click(picker, hardcore);
        ClientSide.click(picker, hardcore);
        ClientSide.draw(picker);
        List<NineSliceButtonElement<?>> warning = ClientSide.buttons(picker);
        // A doubled HARDCORE click shows a warning with two buttons in place of the three choices.
        assertEquals(2, warning.size());

        // Index 1 of the warning goes back: the three choices return and the server still has no
        // pick.
        ClientSide.click(picker, warning.get(1));
        ClientSide.draw(picker);
        assertEquals(3, ClientSide.buttons(picker).size());
        assertTrue(VaultModeRules.getPick(server(), ClientSide.player().m_142081_()).isEmpty());

        NineSliceButtonElement<?> hardcoreAgain = ClientSide.buttons(picker).get(2);
        ClientSide.click(picker, hardcoreAgain);
        ClientSide.click(picker, hardcoreAgain);
        ClientSide.draw(picker);
        // Index 0 of the warning confirms, and the server must then hold HARDCORE.
        ClientSide.click(picker, ClientSide.buttons(picker).get(0));
        assertEquals(VaultMode.HARDCORE, VaultModeRules.getPlayerMode(server(), ClientSide.player().m_142081_()));
    }

    @Test
    void playersBelowThePickLevelAreNotAsked() {
        // Setting CASUAL, then lowering the level below PICK_LEVEL, then clearing the pick must
        // leave the client with nothing pending.
        VaultModeRules.setPick(server(), ClientSide.player().m_142081_(), VaultMode.CASUAL);
        PlayerVaultStatsData.get(server()).setVaultLevel(ClientSide.player(), VaultModeRules.PICK_LEVEL - 1);
        VaultModeRules.setPick(server(), ClientSide.player().m_142081_(), null);
        assertFalse(ClientVaultModePick.isPending());

        // A pick sent anyway is refused.
        VaultModeRules.pick(ClientSide.player(), VaultMode.HARDCORE);
        // A direct pick call for a player below PICK_LEVEL must store nothing.
        assertTrue(VaultModeRules.getPick(server(), ClientSide.player().m_142081_()).isEmpty());
    }
}
