// Stand-in for Forge 1.18.2: net.minecraftforge.event.entity.living.LivingSpawnEvent.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.HasResult;

public class LivingSpawnEvent extends LivingEvent {
    private final LevelAccessor world;
    private final double x;
    private final double y;
    private final double z;

    public LivingSpawnEvent(Mob entity, LevelAccessor world, double x, double y, double z) {
        super(entity);
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public LevelAccessor getWorld() {
        return this.world;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    @HasResult
    public static class CheckSpawn extends LivingSpawnEvent {
        private final MobSpawnType reason;

        public CheckSpawn(Mob entity, LevelAccessor world, double x, double y, double z, MobSpawnType reason) {
            super(entity, world, x, y, z);
            this.reason = reason;
        }

        public MobSpawnType getSpawnReason() {
            return this.reason;
        }
    }

    @Cancelable
    public static class SpecialSpawn extends LivingSpawnEvent {
        private final MobSpawnType spawnReason;

        public SpecialSpawn(Mob entity, LevelAccessor world, double x, double y, double z, MobSpawnType spawnReason) {
            super(entity, world, x, y, z);
            this.spawnReason = spawnReason;
        }

        public MobSpawnType getSpawnReason() {
            return this.spawnReason;
        }
    }

    @HasResult
    public static class AllowDespawn extends LivingSpawnEvent {
        public AllowDespawn(Mob entity) {
            super(entity, entity.f_19853_, entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        }
    }
}
