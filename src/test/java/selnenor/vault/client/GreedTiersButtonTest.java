/*
 * Opens the greed element screen over a new GreedContainer for the local player. It takes the
 * BoardHudButton with the smallest y as the Greed Tiers button and clicks its centre. The test
 * then checks that the client's current screen has become the tiers screen. The cleanup closes the
 * screen and leaves the local player, so the next test finds the client as before.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.greed.GreedTiersScreen;
import selnenor.vault.client.gui.screen.player.GreedElementContainerScreen;
import selnenor.vault.client.gui.screen.player.board.BoardHudButton;
import selnenor.vault.container.GreedContainer;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.TextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** The Greed Tiers button over the greed tree's top-right corner opens the tiers. */
class GreedTiersButtonTest {

    @AfterEach
    void leave() {
        ClientKit.closeScreen();
        ClientKit.leaveLocalPlayer();
    }

    @Test
    void theGreedTiersButtonOpensTheTiers() {
        ClientKit.clientSetup();
        LocalPlayer local = ClientKit.localPlayer();
        GreedElementContainerScreen screen = ClientKit.open(new GreedElementContainerScreen(
                new GreedContainer(0, local), local.m_150109_(), new TextComponent("Greed")));
        // Of all BoardHudButton elements the topmost, with the smallest y, is taken; orElseThrow
        // fails the test if the screen has none.
        BoardHudButton tiers = ClientKit.elements(screen, BoardHudButton.class).stream()
                .min(Comparator.comparingInt(BoardHudButton::y)).orElseThrow();
        // Clicking the centre keeps the hit inside the button whatever its size; for example, x
        // 100 and width 20 give 110.0.
        ClientKit.click(screen, tiers.x() + tiers.width() / 2.0, tiers.y() + tiers.height() / 2.0);
        assertInstanceOf(GreedTiersScreen.class, Minecraft.m_91087_().f_91080_);
    }
}
