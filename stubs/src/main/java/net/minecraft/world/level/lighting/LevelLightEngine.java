// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.lighting.LevelLightEngine (only what the mod uses).
package net.minecraft.world.level.lighting;

/** Light is not simulated; the engine only exists as the level's handle for packets. */
public class LevelLightEngine {
}
