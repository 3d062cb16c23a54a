// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.entity.ChunkStatusUpdateListener (only what the mod uses).
package net.minecraft.world.level.entity;

public interface ChunkStatusUpdateListener {
}
