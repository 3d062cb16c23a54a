// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.material.FogType (only what the mod uses).
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
