/*
 * Queues guardian spawns and releases them one at a time from the position given to onSpawn, one
 * every five ticks, until the queue is empty. onSpawn prunes the queue and arms releasing. Each
 * release takes one unit from the head Spawn and builds the entity from its registry id and NBT.
 * It then picks a spot near releaseFrom and either starts a rise through SpawnerArrivals or places
 * the entity directly. Spawned entities are tracked, and the room is completed once nothing is
 * left to release and nothing is tracked. The queue, flag, countdown and position are saved to
 * NBT, so a release in progress resumes after loading.
 */
package selnenor.vault.core.vault.challenge.memory;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.base.ChallengeSpawner;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.core.vault.wave.SpawnerArrivals;
import selnenor.vault.core.world.data.entity.PartialEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Spawner for the Memory room. Entities are released one at a time from the
 *  block triggering this spawner, with a short delay between each release.
 */
public class MemoryRoomSpawner extends ChallengeSpawner {
    private static final int TICKS_BETWEEN_GUARDIANS = 5;

    /**
     * First search tried around the release position; WIDENED_SEARCH is used only when this one
     * finds nothing.
     */
    private static final SpawnPlacement.Search AROUND_CONTROLLER = new SpawnPlacement.Search(1, 3, 2, 3, null);
    private static final SpawnPlacement.Search WIDENED_SEARCH = new SpawnPlacement.Search(0, 8, 2, 4, null);

    private final List<Spawn> spawns;
    private final SpawnerArrivals arrivals;
    /**
     * True while the queue still holds guardians to release; cleared in onTick once the last one
     * has left the queue.
     */
    private boolean releasing;
    /**
     * Countdown in ticks until the next release, reset to TICKS_BETWEEN_GUARDIANS after each one.
     */
    private int ticksToNextGuardian;
    private BlockPos releaseFrom;

    public MemoryRoomSpawner() {
        this.spawns = new ArrayList<>();
        this.arrivals = new SpawnerArrivals();
        this.releaseFrom = BlockPos.f_121853_;
    }

    public void addSpawn(PartialEntity entity, int count, String spawner) {
        this.spawns.add(new Spawn(entity, count));
    }

    public void onSpawn(ServerLevel world, BlockPos pos) {
        // Entries with no entity or a count of zero or less are dropped here, so they never reach
        // the head of the queue during a release.
        this.spawns.removeIf(spawn -> spawn.entity == null || spawn.count <= 0);
        this.releaseFrom = pos.m_7949_();
        this.releasing = !this.spawns.isEmpty();
        // Starting at 0 makes the first decrement in onTick reach -1, so the first guardian comes
        // out on the very next tick.
        this.ticksToNextGuardian = 0;
    }

    private void releaseNextGuardian(ServerLevel world) {
        // Called only while releasing is true, and releasing is set only when the list is
        // non-empty. The count is consumed even if the entity cannot be built, so an unbuildable
        // entry does not stall the queue.
        Spawn next = this.spawns.get(0);
        next.count--;
        if (next.count <= 0) {
            this.spawns.remove(0);
        }

        this.createGuardian(world, next.entity).ifPresent((entity) -> {
            // Each guardian gets a fresh random source, seeded from the world's random, to pick
            // its spot.
            RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
            Vec3 at = this.findGuardianSpot(world, entity, random);
            // Mobs are handed to arrivals with their target position and current yaw, and
            // tickRisers advances them each tick. Other entities are simply moved to the spot with
            // their current yaw and pitch.
            if (entity instanceof Mob mob) {
                this.arrivals.beginRise(mob, at, mob.m_146908_());
            } else {
                entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, entity.m_146908_(), entity.m_146909_());
            }

            // Added to the world and then tracked, so isCompleted keeps waiting while it is
            // tracked.
            world.m_7967_(entity);
            this.trackEntity(entity);
        });
    }

    /**
     * Returns empty when the entity has no id, the id has no registered type, or the type yields
     * no entity. Otherwise any stored NBT is loaded onto the new entity.
     */
    private Optional<Entity> createGuardian(ServerLevel world, PartialEntity guardian) {
        ResourceLocation id = guardian.getId();
        if (id == null) {
            return Optional.empty();
        } else {
            EntityType<?> type = ForgeRegistries.ENTITIES.getValue(id);
            if (type == null) {
                return Optional.empty();
            }

            Entity entity = type.m_20615_(world);
            if (entity == null) {
                return Optional.empty();
            } else {
                guardian.getNbt().asWhole().ifPresent(entity::m_20258_);
                return Optional.of(entity);
            }
        }
    }

    private Vec3 findGuardianSpot(ServerLevel world, Entity entity, RandomSource random) {
        List<ServerPlayer> players = world.m_6907_();
        // Tries a spread search around releaseFrom first, then a near search with the wider
        // parameters. If both fail, it falls back to the block above releaseFrom.
        return SpawnPlacement.searchSpread(world, entity, this.releaseFrom, AROUND_CONTROLLER, players, random)
                .or(() -> SpawnPlacement.searchNear(world, entity, this.releaseFrom, WIDENED_SEARCH, players, random))
                .orElseGet(() -> Vec3.m_82539_(this.releaseFrom.m_7494_()));
    }

    public void onAttach(ServerLevel world) {
        this.registerTrackedLeave(world);
    }

    public void onTick(ServerLevel world) {
        // After a release at tick t the countdown is 5, and it reaches 0 at tick t+5, so guardians
        // come out every five ticks.
        if (this.releasing && --this.ticksToNextGuardian <= 0) {
            this.releaseNextGuardian(world);
            this.ticksToNextGuardian = TICKS_BETWEEN_GUARDIANS;
            this.releasing = !this.spawns.isEmpty();
        }

        // Risers, tracked entities and their health are updated every tick, including after
        // releasing has finished.
        this.arrivals.tickRisers(world);
        this.removeInvalidTrackedEntities(world);
        this.updateTrackedHealth(world);
    }

    @Override
    public boolean isCompleted() {
        // Both conditions are needed: the queue can be empty while guardians are still alive, and
        // right after onSpawn nothing is tracked yet.
        return !this.releasing && this.isTrackingEmpty();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Adds this spawner's fields to whatever the base class writes; if the base writes
        // nothing, nothing is added.
        return super.writeNbt().map(nbt -> {
            ListTag list = new ListTag();
            for (Spawn spawn : this.spawns) {
                spawn.writeNbt().ifPresent(list::add);
            }
            nbt.m_128365_("spawns", list);

            nbt.m_128379_("releasing", this.releasing);
            nbt.m_128405_("ticksToNextGuardian", this.ticksToNextGuardian);

            Adapters.BLOCK_POS.writeNbt(this.releaseFrom).ifPresent(tag -> nbt.m_128365_("releaseFrom", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        ListTag list = nbt.m_128437_("spawns", Tag.TAG_COMPOUND);
        this.spawns.clear();
        for (int i = 0; i < list.size(); i++) {
            Spawn spawn = new Spawn();
            spawn.readNbt(list.m_128728_(i));
            this.spawns.add(spawn);
        }

        this.releasing = nbt.m_128471_("releasing");
        this.ticksToNextGuardian = nbt.m_128451_("ticksToNextGuardian");

        // A missing or unreadable position falls back to the origin, the same default the
        // constructor uses.
        this.releaseFrom = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("releaseFrom")).orElse(BlockPos.f_121853_);
    }

    private static class Spawn implements ISerializable<CompoundTag, JsonObject> {
        /**
         * Both fields go through adapters. On reading, a missing entity becomes null and a missing
         * count becomes 0.
         */
        private PartialEntity entity;
        private int count;

        Spawn() { }

        Spawn(PartialEntity entity, int count) {
            this.entity = entity;
            this.count = count;
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag()).map(nbt -> {
                Adapters.PARTIAL_ENTITY.writeNbt(this.entity).ifPresent(tag -> nbt.m_128365_("entity", tag));
                Adapters.INT.writeNbt(this.count).ifPresent(tag -> nbt.m_128365_("count", tag));
                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.entity = Adapters.PARTIAL_ENTITY.readNbt(nbt.m_128423_("entity")).orElse(null);
            this.count = Adapters.INT.readNbt(nbt.m_128423_("count")).orElse(0);
        }
    }
}
