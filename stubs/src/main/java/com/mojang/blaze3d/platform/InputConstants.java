// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.platform.InputConstants (only what the mod uses).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * m_84830_ always returns false in this stub, whereas the game asks GLFW whether the key is held
 * down.
 */
public class InputConstants {
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    public static boolean m_84830_(long window, int key) {
        return false;
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key m_84895_(int value) {
            return this.map.computeIfAbsent(value, v -> new Key(this.defaultPrefix + "." + (v == -1 ? "unknown" : String.valueOf(v)), this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return this.type;
        }

        public int m_84873_() {
            return this.value;
        }

        public String m_84874_() {
            return this.name;
        }

        public net.minecraft.network.chat.Component m_84875_() {
            if (this.type == Type.KEYSYM && this.value >= 32 && this.value <= 96) {
                return new net.minecraft.network.chat.TextComponent(String.valueOf((char) this.value));
            }
            return new net.minecraft.network.chat.TranslatableComponent(this.name);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
