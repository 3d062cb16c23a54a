// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.DyeColor (only what the mod uses).
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    WHITE(0, "white", 16383998, 16777215),
    ORANGE(1, "orange", 16351261, 16738335),
    MAGENTA(2, "magenta", 13061821, 16711935),
    LIGHT_BLUE(3, "light_blue", 3847130, 10141901),
    YELLOW(4, "yellow", 16701501, 16776960),
    LIME(5, "lime", 8439583, 12582656),
    PINK(6, "pink", 15961002, 16738740),
    GRAY(7, "gray", 4673362, 8421504),
    LIGHT_GRAY(8, "light_gray", 10329495, 13882323),
    CYAN(9, "cyan", 1481884, 65535),
    PURPLE(10, "purple", 8991416, 10494192),
    BLUE(11, "blue", 3949738, 255),
    BROWN(12, "brown", 8606770, 9127187),
    GREEN(13, "green", 6192150, 65280),
    RED(14, "red", 11546150, 16711680),
    BLACK(15, "black", 1908001, 0);

    private final int id;
    private final String name;
    private final int textureDiffuseColor;
    private final float[] textureDiffuseColors;
    private final int textColor;

    /**
     * Minecraft's constants also carry a map colour and a firework colour; this stub keeps
     * neither.
     */
    DyeColor(int id, String name, int textureDiffuseColor, int textColor) {
        this.id = id;
        this.name = name;
        this.textureDiffuseColor = textureDiffuseColor;
        this.textColor = textColor;
        this.textureDiffuseColors = new float[] {(float) ((textureDiffuseColor & 16711680) >> 16) / 255.0F,
                (float) ((textureDiffuseColor & 65280) >> 8) / 255.0F, (float) (textureDiffuseColor & 255) / 255.0F};
    }

    public int m_41060_() {
        return this.id;
    }

    public String m_41065_() {
        return this.name;
    }

    public float[] m_41068_() {
        return this.textureDiffuseColors;
    }

    public int m_41071_() {
        return this.textColor;
    }

    public static DyeColor m_41053_(int id) {
        DyeColor[] values = values();
        return id >= 0 && id < values.length ? values[id] : WHITE;
    }

    @Nullable
    public static DyeColor m_41057_(String name, @Nullable DyeColor fallback) {
        for (DyeColor color : values()) {
            if (color.name.equals(name)) {
                return color;
            }
        }
        return fallback;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public String m_7912_() {
        return this.name;
    }
}
