// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.DerivedLevelData (only what the mod uses).
package net.minecraft.world.level.storage;

public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    /** getDifficulty: the world's. */
    public net.minecraft.world.Difficulty m_5472_() {
        return this.worldData.m_5472_();
    }

    /** isDifficultyLocked: the world's. */
    public boolean m_5474_() {
        return this.worldData.m_5474_();
    }
}
