/*
 * Presses the options key binding, runs the end-of-tick input handler once, and checks that the
 * client's current screen is the vault options menu. Any screen is closed first, so a screen
 * already open cannot pass the check. The after-each closes the menu and leaves the local player.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.options.VaultOptionsMenuScreen;
import selnenor.vault.event.InputEvents;
import selnenor.vault.init.ModKeybinds;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** The options key opens the vault options menu in game. */
class OptionsKeyTest {

    @AfterEach
    void leave() {
        ClientKit.closeScreen();
        ClientKit.leaveLocalPlayer();
    }

    @Test
    void theOptionsKeyOpensTheOptionsMenu() {
        ClientKit.clientSetup();
        ClientKit.closeScreen();
        ClientKit.localPlayer();
        // The press is recorded on the key mapping; the onClientTick call that follows reads it.
        KeyMapping.m_90835_(ModKeybinds.openVaultOptions.getKey());
        InputEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertInstanceOf(VaultOptionsMenuScreen.class, Minecraft.m_91087_().f_91080_);
    }
}
