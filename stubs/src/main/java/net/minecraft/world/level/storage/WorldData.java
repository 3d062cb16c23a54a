// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.WorldData (only what the mod uses).
package net.minecraft.world.level.storage;

public interface WorldData {
    /** getDifficulty */
    net.minecraft.world.Difficulty m_5472_();

    /** isDifficultyLocked */
    boolean m_5474_();
}
