/*
 * Holds a list of entity kinds with counts, spawns them around a controller position and then
 * keeps every spawned mob inside the manager's zone. Spawned entities are registered through the
 * inherited tracking set, and completion is judged only by that set being empty, not by the spawn
 * list. The manager passed to onAttach supplies the zone and the player roster; clearing it in
 * onDetach turns the per-tick confinement and the zone fallback in spawn into no-ops. The spawn
 * list, but not the manager, is written to and read from NBT alongside the parent's data.
 */
package selnenor.vault.core.vault.challenge.temple;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.challenge.base.ChallengeSpawner;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.BlockCuboid;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;

public class TempleSpawner extends ChallengeSpawner {

    /**
     * Entries with a null entity or a count of zero or less stay in the list but are skipped by
     * spawn and ignored by hasSpawns.
     */
    private final List<TempleSpawner.Spawn> spawns = new ArrayList<>();
    /**
     * Set only by onAttach and cleared by onDetach; every use below checks it for null first.
     */
    private LegacyTempleChallengeManager manager;

    public void addSpawn(PartialEntity entity, int count, String spawner) {
        this.spawns.add(new TempleSpawner.Spawn(entity, count));
    }

    /**
     * True only if at least one entry has a positive count, so a list of zero-count or read-back
     * empty entries reads as having nothing to spawn.
     */
    public boolean hasSpawns() {
        return this.spawns.stream().anyMatch(s -> s.count > 0);
    }

    @Override
    public boolean isCompleted() {
        // Driven entirely by the tracked set, so it becomes true as soon as every tracked entity
        // has been removed, whatever the spawn list holds.
        return this.isTrackingEmpty();
    }

    /**
     * Must be called before spawn for the zone fallback to work, and before mobs tick for
     * confinement to apply.
     */
    public void onAttach(final ServerLevel world, final LegacyTempleChallengeManager manager) {
        this.manager = manager;
        this.registerTrackedLeave(world, EventPriority.HIGHEST);

        CommonEvents.ENTITY_TICK.register(this, EventPriority.HIGHEST, event -> {
            final LivingEntity entity = event.getEntityLiving();

            // Returns early for entities outside the attached world or failing the level flag
            // check, so only this world's entities reach the id lookup.
            if (entity.f_19853_ != world || entity.f_19853_.f_46443_) {
                return;
            }

            // Every living entity passes through this listener, so anything not in the tracked set
            // is dropped here before any zone work.
            if (!this.getTrackedEntityIds().contains(entity.m_142081_())) {
                return;
            }

            this.handleTrackedMob(entity);
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.manager = null;
    }

    public void onTick(final ServerLevel world) {
        // Invalid entries are pruned first so the health update below only reads entities still in
        // the world.
        this.removeInvalidTrackedEntities(world);
        this.updateTrackedHealth(world);
    }

    public void spawn(final ServerLevel world, final BlockPos controllerPos, final List<BlockPos> spawnPositions) {
        // Health is reset before the capture block so the totals cover only the entities spawned
        // in this call.
        this.resetTrackedHealth();
        this.withTrackedEntityCapture(() -> {
            for (TempleSpawner.Spawn spawn : this.spawns) {
                // Such entries are kept for serialization but produce no entities.
                if (spawn.entity == null || spawn.count <= 0) {
                    continue;
                }
                final ResourceLocation id = spawn.entity.getId();
                if (id == null)
                    continue;
                final EntityType<?> type = ForgeRegistries.ENTITIES.getValue(id);
                if (type == null) {
                    VaultMod.LOGGER.error("Unable to find entity type {} for temple spawn", id);
                    continue;
                }
                // Each unit picks its own position, so one entry with a count of 3 can land on
                // three different spawn positions or on the same one twice.
                for (int i = 0; i < spawn.count; i++) {
                    BlockPos spawnPos = null;
                    // A listed position is an offset combined with controllerPos; it is chosen at
                    // random with the world's random source.
                    if (!spawnPositions.isEmpty()) {
                        final BlockPos offset = spawnPositions.get(world.f_46441_.nextInt(spawnPositions.size()));
                        spawnPos = offset.m_141952_(controllerPos);
                    }
                    // The zone fallback runs only when no listed positions exist and a manager
                    // with a zone is attached; cuboidSpot may still return null.
                    if (spawnPos == null && this.manager != null && this.manager.getZone() != null) {
                        final BlockCuboid zone = this.manager.getZone().offset(controllerPos);
                        spawnPos = SpawnPlacement.cuboidSpot(world, type, zone, true);
                    }
                    // A failed position skips only this unit: with no positions, no manager and a
                    // count of 3, three errors are logged and nothing spawns.
                    if (spawnPos == null) {
                        VaultMod.LOGGER.error("Failed to find spawn position for {}", id);
                        continue;
                    }
                    final Entity entity = type.m_20615_(world);
                    if (entity == null) {
                        VaultMod.LOGGER.error("Unable to create entity of type {}", id);
                        continue;
                    }
                    // Stored NBT is applied before positioning, so any position it carries is
                    // overwritten by the placement on the next line.
                    spawn.entity.getNbt().asWhole().ifPresent(entity::m_20258_);
                    // The entity is centred on the block in x and z, given a random yaw from 0 up
                    // to 360 degrees and a pitch of 0.
                    entity.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, world.f_46441_.nextFloat() * 360.0F, 0.0F);
                    world.m_7967_(entity);
                    // Tracking after adding to the world ties the entity's id to the tracked set
                    // that isCompleted and the tick listener read.
                    this.trackEntity(entity);
                }
            }
        });
    }

    private void handleTrackedMob(final LivingEntity entity) {
        if (this.manager == null) {
            return;
        }
        final BlockCuboid zone = this.manager.getZone();
        if (zone == null) {
            return;
        }
        // The zone is relative and is moved by the manager's position here, while spawn moves it
        // by the controllerPos argument.
        final BlockCuboid worldZone = zone.offset(this.manager.getPos());
        if (entity instanceof final Mob mob) {
            // Each floored coordinate is clamped into the zone separately: with a zone spanning x
            // 10 to 20 and a mob at x 23.7, x floors to 23, clamps to 20 and the mob is placed at
            // 20.5.
            if (!worldZone.contains(mob.m_142538_())) {
                final BlockPos clampedPos = new BlockPos(
                        Mth.m_14045_(Mth.m_14107_(mob.m_20185_()), worldZone.getMinX(), worldZone.getMaxX()),
                        Mth.m_14045_(Mth.m_14107_(mob.m_20186_()), worldZone.getMinY(), worldZone.getMaxY()),
                        Mth.m_14045_(Mth.m_14107_(mob.m_20189_()), worldZone.getMinZ(), worldZone.getMaxZ())
                );
                // After moving back inside, the mob's velocity, navigation and fall distance are
                // reset so it does not carry momentum or a path back out.
                mob.m_6021_(clampedPos.m_123341_() + 0.5D, clampedPos.m_123342_(), clampedPos.m_123343_() + 0.5D);
                mob.m_20256_(Vec3.f_82478_);
                mob.m_21573_().m_26573_();
                mob.f_19789_ = 0F;
            }
            final LivingEntity target = mob.m_5448_();
            if (target != null) {
                // A target is dropped when it is not a player, is a player the manager does not
                // list, or is a listed player standing outside the zone.
                if (!(target instanceof Player player) || (!this.manager.hasPlayer(player) || !worldZone.contains(player.m_142538_()))) {
                    // Both the direct target and the two brain memories are cleared so
                    // brain-driven mobs do not keep pursuing.
                    mob.m_6710_(null);
                    mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
                    mob.m_6274_().m_21936_(MemoryModuleType.f_26326_);
                }
            }
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // The spawn list is appended only when the parent produced a tag; an empty parent result
        // means no spawns are saved either.
        return super.writeNbt().map(nbt -> {
            final ListTag list = new ListTag();
            for (TempleSpawner.Spawn spawn : this.spawns) {
                spawn.writeNbt().ifPresent(list::add);
            }
            nbt.m_128365_("spawns", list);
            return nbt;
        });
    }

    @Override
    public void readNbt(final CompoundTag nbt) {
        super.readNbt(nbt);
        // Cleared first so reading never merges with entries left from addSpawn.
        this.spawns.clear();
        final ListTag list = nbt.m_128437_("spawns", 10);
        for (int i = 0; i < list.size(); i++) {
            final TempleSpawner.Spawn spawn = new TempleSpawner.Spawn();
            spawn.readNbt(list.m_128728_(i));
            this.spawns.add(spawn);
        }
    }

    /**
     * One entity kind and how many to spawn; serialized as an entity tag and a count tag.
     */
    private static class Spawn implements ISerializable<CompoundTag, JsonObject> {
        private PartialEntity entity;
        private int count;

        Spawn() {
        }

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
        public void readNbt(final CompoundTag nbt) {
            // A missing or unreadable entity becomes null and a missing count becomes 0, which
            // spawn and hasSpawns both skip.
            this.entity = Adapters.PARTIAL_ENTITY.readNbt(nbt.m_128423_("entity")).orElse(null);
            this.count = Adapters.INT.readNbt(nbt.m_128423_("count")).orElse(0);
        }
    }
}
