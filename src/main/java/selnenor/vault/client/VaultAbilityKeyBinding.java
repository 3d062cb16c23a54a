package selnenor.vault.client;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.client.gui.screen.player.AbilitiesElementContainerScreen;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.skill.base.SpecializedSkill;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Handles keybinding capture for the AbilitiesElementContainerScreen
 * This implements live updating by intercepting key events directly
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class VaultAbilityKeyBinding {
    
    // State tracking
    public static boolean isEnabled = false;
    /**
     * Time of the last refresh(). The older hover state expires once more than STATE_TIMEOUT_MS
     * passes without a refresh: refreshed at t=1000, still valid at t=1050, expired at t=1051.
     */
    private static long lastRefresh = 0;
    private static final long STATE_TIMEOUT_MS = 50;
    private static final int LEFT_MOUSE_BUTTON = 0;
    private static final int RIGHT_MOUSE_BUTTON = 1;
    
    // Active KeyMapping being captured
    public static KeyMapping keyMapping = null;

    // The ability family being listened for from the list dock button, the
    // family hovered in the ability tree, and a binding staged while hovering
    // until the same key is pressed a second time.
    private static String listeningFamily = null;
    private static String hoveredFamily = null;
    private static QuickfireKeys.Binding pendingBinding = null;
    
    public static boolean abilityHovering = false;
    private static InputConstants.Key pressedKey = null;
    
    // Hovered ability in the tree GUI.
    public static SpecializedSkill skill = null;

    // Method to refresh the timeout and allow key mapping
    public static void refresh() {
        lastRefresh = System.currentTimeMillis();
    }
    
    // Check if the state has expired (50ms timeout)
    private static boolean isStateExpired() {
        long currentTime = System.currentTimeMillis();
        return (currentTime - lastRefresh) > STATE_TIMEOUT_MS;
    }
    
    // Auto-clear expired hover state if not actively listening
    @SubscribeEvent
    public static void onScreenDraw(ScreenEvent.DrawScreenEvent event) {
        if (!(Minecraft.m_91087_().f_91080_ instanceof AbilitiesElementContainerScreen)) return;

        // Only the older hover mode expires here. Listening and tree hovering end through
        // beginListening, hoverAbility, cancelListening or a captured key.
        if (listeningFamily == null && hoveredFamily == null) {
            // Drop a stale hover whose refreshes have stopped.
            if (abilityHovering && skill != null && keyMapping != null && isStateExpired()) {
                resetBindingState();
            }
        }
    }

    // Direct key capture when refresh is called
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyInput(ScreenEvent.KeyboardKeyPressedEvent.Pre event) {
        if (!isValidBindingState()) return;

        InputConstants.Key key = InputConstants.m_84827_(event.getKeyCode(), event.getScanCode());
        // Modifier keys alone never bind and never set pressedKey. The held modifier is read when
        // the main key is pressed.
        if (KeyModifier.isKeyCodeModifier(key)) return;
        
        // Mark key as pressed to prevent repeat processing
        if (pressedKey != null) {
            // Any further press, key repeat included, is swallowed until releaseKey clears
            // pressedKey.
            event.setCanceled(true);
            return;
        }
        
        pressedKey = key;
        
        // Handle escape key to cancel a pending binding, or clear the mapped key.
        if (event.getKeyCode() == GLFW.GLFW_KEY_ESCAPE) {
            // Escape cancels a listen or a staged binding. Tree hovering with nothing staged
            // leaves the event uncanceled, so the screen still handles Escape.
            boolean cancelOnly = listeningFamily != null || pendingBinding != null;
            // Outside listening and tree hover binding, Escape removes the
            // currently set keybind
            if (listeningFamily == null && hoveredFamily == null) {
                setKeyMapping(KeyModifier.NONE, InputConstants.f_84822_);
                cancelOnly = true;
            }
            resetBindingState();
            event.setCanceled(cancelOnly);
        } else {
            // Set the key mapping to the pressed key
            KeyModifier modifier = KeyModifier.getActiveModifier();
            // Escape never reaches acceptBinding, so it can never become a quickfire key.
            acceptBinding(modifier, key);
            event.setCanceled(true);
        }
    }
    
    
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseInput(ScreenEvent.MouseClickedEvent.Pre event) {
        if (!isValidBindingState()) return;

        // Outside listening, left and right clicks drop any staged binding and pass through
        // uncanceled, so the screen stays clickable. Only other buttons bind there.
        if (listeningFamily == null && (event.getButton() == LEFT_MOUSE_BUTTON || event.getButton() == RIGHT_MOUSE_BUTTON)) {
            pendingBinding = null;
            return;
        }

        // One binding per physical press. The click is still canceled while the button is held.
        if (pressedMouseButton < 0) {
            pressedMouseButton = event.getButton();
            acceptBinding(KeyModifier.getActiveModifier(), InputConstants.Type.MOUSE.m_84895_(event.getButton()));
        }
        event.setCanceled(true);
    }

    private static boolean isValidBindingState() {
        if (keyMapping == null) return false;
        if (!(Minecraft.m_91087_().f_91080_ instanceof AbilitiesElementContainerScreen)) return false;
        // While listening or hover binding, isEnabled is not required;
        // the older hover mode still needs it.
        return listeningFamily != null
                || hoveredFamily != null
                || (abilityHovering && skill != null && isEnabled);
    }
    
    private static void setKeyMapping(KeyModifier modifier, InputConstants.Key keyCode) {
        QuickfireKeys.Binding candidate = new QuickfireKeys.Binding(modifier, keyCode);
        // The conflict prompt applies only while listening. Tree hovering and the older hover mode
        // take the key over directly.
        if (listeningFamily != null && !candidate.isUnbound()) {
            // The captured binding would take a key already set to another
            // ability family — ask the screen to confirm the key-over
            // before anything changes.
            List<KeyMapping> conflicts = ModKeybinds.abilityQuickfireKey.values().stream()
                    .filter(other -> other != keyMapping && QuickfireKeys.Binding.of(other).equals(candidate))
                    .toList();
            if (!conflicts.isEmpty()
                    && Minecraft.m_91087_().f_91080_ instanceof AbilitiesElementContainerScreen screen) {
                // Nothing changes here. confirmBinding gets the target, the candidate and every
                // other family currently on that exact binding.
                screen.confirmBinding(keyMapping, candidate, conflicts);
                return;
            }
        }
        QuickfireKeys.bindTakingKeyOver(keyMapping, candidate);
    }
    
    /**
     * Clears capture targets only. pressedKey and pressedMouseButton survive, so a held key stays
     * blocked until it is released.
     */
    private static void resetBindingState() {
        keyMapping = null;
        listeningFamily = null;
        hoveredFamily = null;
        pendingBinding = null;
        skill = null;
        abilityHovering = false;
    }
    
    // Basic key release handler
    @SubscribeEvent
    public static void onKeyRelease(InputEvent.KeyInputEvent event) {
        // Global key events also clear pressedKey, so a release that arrives outside screen events
        // still unblocks capture.
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            releaseKey(event.getKey(), event.getScanCode());
        }
    }
    
    // Handle mouse button release
    @SubscribeEvent
    public static void onMouseRelease(InputEvent.MouseInputEvent event) {
        if (event.getAction() == GLFW.GLFW_RELEASE && event.getButton() == pressedMouseButton) {
            pressedMouseButton = -1;
        }
    }

    /**
     * Starts listening for a quickfire key for {@code family} (list dock's
     * keybind button). The next key pressed binds the family; Escape cancels.
     */
    public static void beginListening(String family) {
        // Unlike other resets, starting a listen also forgets held keys and buttons, so the next
        // press is captured at once.
        resetBindingState();
        pressedKey = null;
        pressedMouseButton = -1;
        keyMapping = ModKeybinds.abilityQuickfireKey.get(family);
        // A family without a quickfire mapping leaves listening off and keyMapping null, so no
        // input is captured.
        listeningFamily = keyMapping == null ? null : family;
    }

    public static boolean isListening() {
        return listeningFamily != null;
    }

    public static boolean isListening(String family) {
        // family must be non-null.
        return family.equals(listeningFamily);
    }

    public static void cancelListening() {
        resetBindingState();
    }
    
    @SubscribeEvent
    public static void onScreenKeyRelease(ScreenEvent.KeyboardKeyReleasedEvent.Pre event) {
        releaseKey(event.getKeyCode(), event.getScanCode());
    }
    
    @SubscribeEvent
    public static void onScreenMouseRelease(ScreenEvent.MouseReleasedEvent.Pre event) {
        // Handle custom mouse button release if it's our tracked button
        if (event.getButton() == pressedMouseButton) {
            pressedMouseButton = -1;
        }
    }

    // Mouse button whose press was handled, -1 when none
    private static int pressedMouseButton = -1;
    
    public static void hoverAbility(@Nullable SpecializedSkill hovered) {
        // While a keybind is being listened for (list dock button) the hover
        // must not retarget it.
        if (listeningFamily != null) return;
        String family = hovered == null ? null : hovered.getId();
        // An unchanged hover must not reset the binding state, or a pending
        // binding would be lost between frames.
        if (!Objects.equals(family, hoveredFamily) || abilityHovering) {
            // While the older hover mode is active, any hover call switches to tree hovering, even
            // for the same family.
            resetBindingState();
            hoveredFamily = family;
            skill = hovered;
            // A family without a mapping leaves keyMapping null, which turns capture off for it.
            keyMapping = family == null ? null : ModKeybinds.abilityQuickfireKey.get(family);
        }
    }

    /** A captured key is waiting for the player to press the same key again. */
    public static boolean hasPendingBinding() {
        return pendingBinding != null;
    }

    /** Prompt for the pending binding, or empty when there is none. */
    public static String pendingBindingHint() {
        if (pendingBinding == null) return "";
        return isClearKey(pendingBinding.key()) ? "Press again to clear keybind"
                : "Press again to bind to " + pendingBinding.displayName();
    }

    /**
     * Applies a captured key. While tree hovering, the first press stages it
     * and the identical second press applies it; otherwise it applies
     * directly. When listening or hovering, Delete and Backspace clear the
     * binding instead.
     */
    private static void acceptBinding(KeyModifier modifier, InputConstants.Key key) {
        QuickfireKeys.Binding candidate = new QuickfireKeys.Binding(modifier, key);
        // A first press, or a different modifier and key pair, replaces the staged binding. Only
        // an equal pair applies it. Clear keys are staged too, so clearing also takes two presses.
        if (hoveredFamily != null && !candidate.equals(pendingBinding)) {
            pendingBinding = candidate;
            return;
        }
        // Delete and Backspace clear only while listening or tree hovering. In the older hover
        // mode they bind like any other key.
        if ((listeningFamily != null || hoveredFamily != null) && isClearKey(key)) {
            setKeyMapping(KeyModifier.NONE, InputConstants.f_84822_);
        } else {
            setKeyMapping(modifier, key);
        }
        // Runs even when setKeyMapping deferred to the confirmation prompt, so listening ends
        // either way.
        resetBindingState();
    }

    private static boolean isClearKey(InputConstants.Key key) {
        // Only keysym keys qualify; a key of another type with the same number is not a clear key.
        return key.m_84868_() == InputConstants.Type.KEYSYM
                && (key.m_84873_() == GLFW.GLFW_KEY_DELETE || key.m_84873_() == GLFW.GLFW_KEY_BACKSPACE);
    }

    private static void releaseKey(int keyCode, int scanCode) {
        if (InputConstants.m_84827_(keyCode, scanCode).equals(pressedKey)) {
            pressedKey = null;
        }
    }
}
