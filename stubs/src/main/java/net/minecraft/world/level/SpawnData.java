// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.SpawnData (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.nbt.CompoundTag;

import java.util.Optional;

public class SpawnData {
    private final CompoundTag entityToSpawn;
    private final Optional<CustomSpawnRules> customSpawnRules;

    public SpawnData(CompoundTag entityToSpawn, Optional<CustomSpawnRules> customSpawnRules) {
        this.entityToSpawn = entityToSpawn;
        this.customSpawnRules = customSpawnRules;
    }

    public CompoundTag m_186567_() {
        return this.entityToSpawn;
    }

    public Optional<CustomSpawnRules> m_186574_() {
        return this.customSpawnRules;
    }

    public record CustomSpawnRules(int minBlockLight, int maxBlockLight, int minSkyLight, int maxSkyLight) {
    }
}
