// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.DerivedLevelData (only what the mod uses).
package net.minecraft.world.level.storage;

public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }
}
