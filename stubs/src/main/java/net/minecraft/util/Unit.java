// Stand-in for Minecraft 1.18.2: net.minecraft.util.Unit (only what the mod uses).
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
