// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.pathfinder.PathComputationType (only what the mod uses).
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
