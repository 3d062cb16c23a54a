// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.chunk.LightChunkGetter (only what the mod uses).
package net.minecraft.world.level.chunk;

public interface LightChunkGetter {
}
