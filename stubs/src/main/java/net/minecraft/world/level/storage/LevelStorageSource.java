// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.LevelStorageSource (only what the mod uses).
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    public class LevelStorageAccess {
    }
}
