// Stand-in for Minecraft 1.18.2: net.minecraft.client.KeyMapping (only what the mod uses).
package net.minecraft.client;

import com.google.common.collect.Maps;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraftforge.client.extensions.IForgeKeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping implements Comparable<KeyMapping>, net.minecraftforge.client.extensions.IForgeKeyMapping {
    private static final Map<String, KeyMapping> ALL = Maps.newHashMap();
    /**
     * One binding per key here, so a later binding on the same key replaces the earlier one,
     * unlike Forge, which keeps every binding for a key.
     */
    private static final Map<InputConstants.Key, KeyMapping> MAP = Maps.newHashMap();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key f_90816_;
    private KeyModifier keyModifier = KeyModifier.NONE;
    private boolean isDown;
    private int clickCount;

    public static void m_90835_(InputConstants.Key key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) {
            mapping.clickCount++;
        }
    }

    public static void m_90837_(InputConstants.Key key, boolean held) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) {
            mapping.m_7249_(held);
        }
    }

    public static void m_90854_() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.put(mapping.f_90816_, mapping);
        }
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.f_90816_ = type.m_84895_(keyCode);
        this.defaultKey = this.f_90816_;
        this.category = category;
        ALL.put(name, this);
        MAP.put(this.f_90816_, this);
    }

    /**
     * The conflict context is dropped, so bindings are never filtered by context as they are in
     * Forge.
     */
    public KeyMapping(String name, KeyConflictContext keyConflictContext, KeyModifier keyModifier, InputConstants.Type type, int keyCode, String category) {
        this(name, type, keyCode, category);
        this.keyModifier = keyModifier;
    }

    public boolean m_90857_() {
        return this.isDown;
    }

    public boolean m_90859_() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    public String m_90860_() {
        return this.name;
    }

    /**
     * Minecraft compares translated names and orders categories by a fixed table; here raw strings
     * are compared.
     */
    @Override
    public int compareTo(KeyMapping other) {
        return this.category.equals(other.category)
                ? this.name.compareTo(other.name)
                : this.category.compareTo(other.category);
    }

    public boolean m_90862_() {
        return this.f_90816_.equals(InputConstants.f_84822_);
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == InputConstants.f_84822_.m_84873_()) {
            return this.f_90816_.m_84868_() == InputConstants.Type.SCANCODE && this.f_90816_.m_84873_() == scanCode;
        }
        return this.f_90816_.m_84868_() == InputConstants.Type.KEYSYM && this.f_90816_.m_84873_() == keyCode;
    }

    /**
     * Key names come from a fixed English table, not from GLFW's layout name or translations as in
     * Minecraft.
     */
    public Component m_90863_() {
        String keyName = this.f_90816_.m_84874_();
        return this.f_90816_.m_84868_() == InputConstants.Type.KEYSYM && !this.m_90862_()
                ? new TextComponent(keyDisplayName(this.f_90816_.m_84873_()))
                : new TranslatableComponent(keyName);
    }

    private static String keyDisplayName(int keyCode) {
        if (keyCode >= 32 && keyCode <= 96) {
            return String.valueOf((char) keyCode);
        }
        if (keyCode >= 290 && keyCode <= 314) {
            return "F" + (keyCode - 289);
        }
        return switch (keyCode) {
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 258 -> "Tab";
            case 259 -> "Backspace";
            case 261 -> "Delete";
            case 340 -> "Left Shift";
            case 341 -> "Left Control";
            case 342 -> "Left Alt";
            case 344 -> "Right Shift";
            case 345 -> "Right Control";
            case 346 -> "Right Alt";
            default -> "Key " + keyCode;
        };
    }

    public String m_90865_() {
        return this.f_90816_.m_84874_();
    }

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    @Override
    public InputConstants.Key getKey() {
        return this.f_90816_;
    }

    @Override
    public KeyModifier getKeyModifier() {
        return this.keyModifier;
    }

    @Override
    public void setKeyModifierAndCode(KeyModifier keyModifier, InputConstants.Key keyCode) {
        this.f_90816_ = keyCode;
        this.keyModifier = keyModifier;
        m_90854_();
    }
}
