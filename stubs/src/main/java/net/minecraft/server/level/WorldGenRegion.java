// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.WorldGenRegion (only what the mod uses): the level view handed to chunk generation.
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;

public abstract class WorldGenRegion implements WorldGenLevel {
}
