// Stand-in for Forge 1.18.2: net.minecraftforge.client.settings.KeyModifier (only what the mod uses).
package net.minecraftforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Supplier;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import org.lwjgl.glfw.GLFW;

public enum KeyModifier {
    CONTROL {
        @Override
        public boolean matches(InputConstants.Key key) {
            // On macOS Forge checks the Super keys instead; this stub checks only the Control
            // keys.
            int keyCode = key.m_84873_();
            return key.m_84868_() == InputConstants.Type.KEYSYM
                    && (keyCode == GLFW.GLFW_KEY_LEFT_CONTROL || keyCode == GLFW.GLFW_KEY_RIGHT_CONTROL);
        }

        @Override
        public boolean isActive() {
            return Screen.m_96637_();
        }
    },
    SHIFT {
        @Override
        public boolean matches(InputConstants.Key key) {
            int keyCode = key.m_84873_();
            return key.m_84868_() == InputConstants.Type.KEYSYM
                    && (keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT);
        }

        @Override
        public boolean isActive() {
            return Screen.m_96638_();
        }
    },
    ALT {
        @Override
        public boolean matches(InputConstants.Key key) {
            int keyCode = key.m_84873_();
            return key.m_84868_() == InputConstants.Type.KEYSYM
                    && (keyCode == GLFW.GLFW_KEY_LEFT_ALT || keyCode == GLFW.GLFW_KEY_RIGHT_ALT);
        }

        @Override
        public boolean isActive() {
            return Screen.m_96639_();
        }
    },
    NONE {
        @Override
        public boolean matches(InputConstants.Key key) {
            return false;
        }

        @Override
        public boolean isActive() {
            return !CONTROL.isActive() && !SHIFT.isActive() && !ALT.isActive();
        }
    };

    public static final KeyModifier[] MODIFIER_VALUES = {SHIFT, CONTROL, ALT};

    public static KeyModifier getActiveModifier() {
        for (KeyModifier keyModifier : MODIFIER_VALUES) {
            if (keyModifier.isActive()) {
                return keyModifier;
            }
        }
        return NONE;
    }

    public static boolean isKeyCodeModifier(InputConstants.Key key) {
        for (KeyModifier keyModifier : MODIFIER_VALUES) {
            if (keyModifier.matches(key)) {
                return true;
            }
        }
        return false;
    }

    public abstract boolean matches(InputConstants.Key key);

    /**
     * Forge passes a key conflict context to isActive; here no context is taken.
     */
    public abstract boolean isActive();

    // The key's name with this modifier in front ("Shift + G"); the plain key name for NONE.
    public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
        if (this == NONE) {
            return defaultLogic.get();
        }
        String prefix = switch (this) {
            case CONTROL -> "Ctrl";
            case SHIFT -> "Shift";
            case ALT -> "Alt";
            default -> "";
        };
        // Forge builds a translatable name from a key for each modifier; this stub joins a fixed
        // English prefix.
        return new TextComponent(prefix + " + ").m_7220_(defaultLogic.get());
    }
}
