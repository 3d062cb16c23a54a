// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.BaseSpawner (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;

import javax.annotation.Nullable;

/** Keeps a spawner's timing values and its spawn data as written (NBT in, the same NBT out). */
public abstract class BaseSpawner {
    private int spawnDelay = 20;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int spawnCount = 4;
    private int maxNearbyEntities = 6;
    private int requiredPlayerRange = 16;
    private int spawnRange = 4;
    @Nullable
    private Tag spawnData;
    @Nullable
    private Tag spawnPotentials;

    public abstract void m_142523_(Level level, BlockPos pos, int event);

    /** setEntityId: the spawner's next spawn is this type ({entity: {id}}, as SpawnData writes it). */
    public void m_45462_(EntityType<?> type) {
        // Unlike Minecraft, which only sets the id inside the existing entity tag of the next
        // spawn data, this replaces the whole spawn data, so any other entity NBT and spawn rules
        // are dropped.
        CompoundTag entity = new CompoundTag();
        entity.m_128359_("id", EntityType.m_20613_(type).toString());
        CompoundTag data = new CompoundTag();
        data.m_128365_("entity", entity);
        this.spawnData = data;
    }

    public void m_151328_(@Nullable Level level, BlockPos pos, CompoundTag tag) {
        this.spawnDelay = tag.m_128448_("Delay");
        if (tag.m_128441_("SpawnData")) {
            // Both tags are kept as raw copies, not decoded; Minecraft decodes them and, when
            // SpawnPotentials is absent, uses the spawn data as the only potential.
            this.spawnData = tag.m_128423_("SpawnData").m_6426_();
        }
        if (tag.m_128441_("SpawnPotentials")) {
            this.spawnPotentials = tag.m_128423_("SpawnPotentials").m_6426_();
        }
        if (tag.m_128425_("MinSpawnDelay", 99)) {
            this.minSpawnDelay = tag.m_128448_("MinSpawnDelay");
            this.maxSpawnDelay = tag.m_128448_("MaxSpawnDelay");
            this.spawnCount = tag.m_128448_("SpawnCount");
        }
        if (tag.m_128425_("MaxNearbyEntities", 99)) {
            this.maxNearbyEntities = tag.m_128448_("MaxNearbyEntities");
            this.requiredPlayerRange = tag.m_128448_("RequiredPlayerRange");
        }
        if (tag.m_128425_("SpawnRange", 99)) {
            this.spawnRange = tag.m_128448_("SpawnRange");
        }
    }

    public CompoundTag m_186381_(CompoundTag tag) {
        tag.m_128376_("Delay", (short) this.spawnDelay);
        tag.m_128376_("MinSpawnDelay", (short) this.minSpawnDelay);
        tag.m_128376_("MaxSpawnDelay", (short) this.maxSpawnDelay);
        tag.m_128376_("SpawnCount", (short) this.spawnCount);
        tag.m_128376_("MaxNearbyEntities", (short) this.maxNearbyEntities);
        tag.m_128376_("RequiredPlayerRange", (short) this.requiredPlayerRange);
        tag.m_128376_("SpawnRange", (short) this.spawnRange);
        if (this.spawnData != null) {
            tag.m_128365_("SpawnData", this.spawnData.m_6426_());
        }
        if (this.spawnPotentials != null) {
            tag.m_128365_("SpawnPotentials", this.spawnPotentials.m_6426_());
        }
        return tag;
    }
}
