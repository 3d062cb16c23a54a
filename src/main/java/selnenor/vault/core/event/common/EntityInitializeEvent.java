/*
 * Passes a mob's spawn setup arguments to listeners. invoke wraps the mob, the server-side world
 * accessor, the difficulty, the spawn reason, the spawn group data and the NBT in a Data and hands
 * it to the inherited invoke. The Data is read-only, so listeners act on the mob and world they
 * receive rather than replace the arguments. No filter helpers are defined, so listeners check
 * getReason or getWorld themselves.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Fired when a mob finishes its spawn setup (finalizeSpawn), with the same arguments.
 */
public class EntityInitializeEvent extends Event<EntityInitializeEvent, EntityInitializeEvent.Data> {

    public EntityInitializeEvent() {
    }

    protected EntityInitializeEvent(EntityInitializeEvent parent) {
        super(parent);
    }

    @Override
    public EntityInitializeEvent createChild() {
        return new EntityInitializeEvent(this);
    }

    public Data invoke(Mob mob, ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData spawnData, CompoundTag nbt) {
        return this.invoke(new Data(mob, world, difficulty, reason, spawnData, nbt));
    }

    public static class Data {
        private final Mob mob;
        private final ServerLevelAccessor world;
        private final DifficultyInstance difficulty;
        private final MobSpawnType reason;
        /**
         * spawnData and nbt are stored as given; in the vanilla finalizeSpawn call either may be
         * null, so listeners check before use.
         */
        private final SpawnGroupData spawnData;
        private final CompoundTag nbt;

        public Data(Mob mob, ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData spawnData, CompoundTag nbt) {
            this.mob = mob;
            this.world = world;
            this.difficulty = difficulty;
            this.reason = reason;
            this.spawnData = spawnData;
            this.nbt = nbt;
        }

        public Mob getMob() {
            return this.mob;
        }

        public ServerLevelAccessor getWorld() {
            return this.world;
        }

        public DifficultyInstance getDifficulty() {
            return this.difficulty;
        }

        public MobSpawnType getReason() {
            return this.reason;
        }

        public SpawnGroupData getSpawnData() {
            return this.spawnData;
        }

        public CompoundTag getNbt() {
            return this.nbt;
        }
    }
}
