/*
 * Binds the toggle-pieces key to J, passes that key to KeyMapping.m_90835_ and runs the client
 * tick handler once. It then expects the pieces' toggled-on flag to differ from its value before.
 * ClientSide's no-argument methods are reached through reflection. The finally block flips the
 * flag back if it changed and restores the key's former binding, so the shared client keeps its
 * state.
 */
package selnenor.vault.client;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mojang.blaze3d.platform.InputConstants;
import org.junit.jupiter.api.Test;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.event.InputEvents;
import selnenor.vault.init.ModKeybinds;

import java.lang.reflect.Method;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import org.lwjgl.glfw.GLFW;

/** The HUD toggle key (once bound) turns the pieces shown "on the toggle key" on and off. */
class HudToggleKeyTest {

    /**
     * Invokes the named no-argument static method of ClientSide by reflection, with no instance.
     */
    private static void clientSide(String name) throws ReflectiveOperationException {
        Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    @Test
    void toggleKeyTogglesThePieces() throws ReflectiveOperationException {
        clientSide("clientSetup");
        clientSide("closeScreen");
        clientSide("joinLocalPlayer");
        KeyMapping key = ModKeybinds.toggleHudPieces;
        // The current key is saved so the finally block can put the binding back.
        InputConstants.Key unbound = key.getKey();
        boolean before = HudEntries.arePiecesToggledOn();
        try {
            key.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.m_84827_(GLFW.GLFW_KEY_J, 0));
            KeyMapping.m_90835_(key.getKey());
            // A single END-phase client tick is all the handler gets to act on the key.
            InputEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

            assertNotEquals(before, HudEntries.arePiecesToggledOn());
        } finally {
            // Toggling only when the flag differs restores it whether or not the assertion passed.
            if (HudEntries.arePiecesToggledOn() != before) {
                HudEntries.togglePieces();
            }
            key.setKeyModifierAndCode(KeyModifier.NONE, unbound);
            clientSide("leaveLocalPlayer");
        }
    }
}
