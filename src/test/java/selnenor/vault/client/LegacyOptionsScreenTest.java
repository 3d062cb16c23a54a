/*
 * Opens the options hub with no parent, clicks its menu items by index at positions worked out
 * from the hub's layout, and checks which screen the client then shows. Item 1 opens the
 * accessibility screen, and escape returns to the same hub. With no world, items 0 and 2 leave the
 * hub in place. In a world, item 0 still does nothing for the non-operator client. Item 2 there
 * opens the pickup notifier settings, escape returns to the hub, and escape on the hub leaves no
 * screen.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.VaultOptionsScreen;
import selnenor.vault.client.gui.screen.accessibility.VaultAccessibilityScreen;
import selnenor.vault.client.gui.screen.pickupnotifier.PickupNotifierSettingsScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Gui job 2 (and 3's gate): the legacy options hub leads to its sub-screens; some need a world, the rules an op. */
class LegacyOptionsScreenTest {

    /** Menu items are 36 tall with 4 between, below the 30 px header and 12 px padding of a centred panel. */
    private static final int ITEM_PITCH = 40;

    @BeforeEach
    void setUp() {
        ClientSide.clientSetup();
    }

    @AfterEach
    void tearDown() {
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
    }

    /**
     * Clicks 20 px in from the content's left edge and 18 px into the row, the middle of a 36 px
     * item; the panel is capped at 450 tall. On a 640 by 480 screen: panel 440, top (480 - 440) /
     * 2 + 42 = 62, left (640 - 280) / 2 + 12 = 192, so item 2 is hit at (212, 160).
     */
    private static boolean clickItem(VaultOptionsScreen hub, int index) {
        int panelHeight = Math.min(450, hub.f_96544_ - 40);
        int contentTop = (hub.f_96544_ - panelHeight) / 2 + 30 + 12;
        int left = (hub.f_96543_ - 280) / 2 + 12;
        return ClientSide.click(hub, left + 20, contentTop + index * ITEM_PITCH + 18);
    }

    @Test
    void accessibilityOpensAndClosesBackToTheHub() {
        VaultOptionsScreen hub = ClientSide.open(new VaultOptionsScreen(null));
        clickItem(hub, 1);
        VaultAccessibilityScreen accessibility = assertInstanceOf(VaultAccessibilityScreen.class, ClientSide.mc().f_91080_);
        ClientSide.draw(accessibility);
        // Escape from a sub-screen must bring back the same hub instance, not a new one.
        accessibility.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertSame(hub, ClientSide.mc().f_91080_);
    }

    @Test
    void worldScreensNeedAWorldAndGameRulesNeedAnOperator() {
        VaultOptionsScreen hub = ClientSide.open(new VaultOptionsScreen(null));
        // With no world neither click may change the screen.
        clickItem(hub, 0);
        clickItem(hub, 2);
        assertSame(hub, ClientSide.mc().f_91080_);

        ClientSide.joinLocalPlayer();
        VaultOptionsScreen inWorld = ClientSide.open(new VaultOptionsScreen(null));
        // The client's player is no operator and this is no single-player host.
        clickItem(inWorld, 0);
        assertSame(inWorld, ClientSide.mc().f_91080_);
        clickItem(inWorld, 2);
        PickupNotifierSettingsScreen pickups = assertInstanceOf(PickupNotifierSettingsScreen.class, ClientSide.mc().f_91080_);
        ClientSide.draw(pickups);
        pickups.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertSame(inWorld, ClientSide.mc().f_91080_);
        // Escape on a hub opened with a null parent leaves no screen at all.
        inWorld.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertNull(ClientSide.mc().f_91080_);
    }
}
