// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.chunk.LevelChunkSection (only what the mod uses).
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
