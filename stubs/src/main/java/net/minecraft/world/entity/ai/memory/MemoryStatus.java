// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.memory.MemoryStatus (only what the mod uses).
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT,
    VALUE_ABSENT,
    REGISTERED
}
