/*
 * Runs the waves of mobs in the protect-villager challenge. spawnWave increments the wave counter,
 * spawns one entity per configured type scattered around a position, points each mob at the target
 * villager, and records its UUID. That set shrinks through the leave listener registered in
 * onAttach, and in onTick whenever a UUID no longer resolves in the level; an empty set counts as
 * a cleared wave. Types, both counters and the recorded UUIDs persist to NBT, with types stored by
 * registry key.
 */
package selnenor.vault.core.vault.challenge.protect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public class ProtectVillagerSpawner implements ISerializable<CompoundTag, JsonObject> {
    private final List<EntityType<?>> mobTypes = new ArrayList<>();
    /**
     * UUIDs of spawned mobs that have not yet left; a HashSet so removals by UUID are cheap and
     * repeated removals do nothing.
     */
    private final Set<UUID> mobs = new HashSet<>();
    private int wave;
    private int maxWaves;
    private UUID targetVillagerId;

    public void setMobTypes(List<EntityType<?>> mobTypes) {
        this.mobTypes.clear();
        this.mobTypes.addAll(mobTypes);
    }

    public void setMaxWaves(int maxWaves) {
        this.maxWaves = maxWaves;
    }

    public int getWave() {
        return this.wave;
    }

    public int getMaxWaves() {
        return this.maxWaves;
    }

    public boolean isWaveCleared() {
        return this.mobs.isEmpty();
    }

    /**
     * True only when the wave limit has been reached and no recorded mob remains.
     */
    public boolean isCompleted() {
        return this.wave >= this.maxWaves && this.mobs.isEmpty();
    }

    public void onAttach(ServerLevel sWorld) {
        // Registered with this as the key, so onDetach can release exactly this listener; entities
        // leaving any other level are ignored.
        CommonEvents.ENTITY_LEAVE.register(this, event -> {
            if (event.getEntity().f_19853_ != sWorld) {
                return;
            }

            this.mobs.remove(event.getEntity().m_142081_());
        });
    }

    public void onDetach() {
        CommonEvents.ENTITY_LEAVE.release(this);
    }

    public void onTick(ServerLevel sWorld) {
        // Drops every UUID the level can no longer resolve, so the set can empty even without a
        // leave event.
        this.mobs.removeIf(id -> sWorld.m_8791_(id) == null);
    }

    public void setTargetVillager(UUID villagerId) {
        this.targetVillagerId = villagerId;
    }

    public void spawnWave(ServerLevel sWorld, BlockPos pos) {
        // The counter rises even if no entity gets created. With an empty mobTypes list the set
        // stays empty, so the next check treats the wave as cleared at once.
        this.wave++;

        RandomSource random = JavaRandom.ofInternal(sWorld.m_5822_().nextLong());

        // Spawns one entity per list entry, so listing a type twice spawns two of it each wave.
        for (EntityType<?> type : this.mobTypes) {
            Entity entity = type.m_20615_(sWorld);
            if (entity == null) {
                continue;
            }

            // Each horizontal axis is offset by (r - 0.5) * 8 from the block centre, e.g. r = 0.75
            // gives +2.0 and r = 0 gives -4.0; height is always one block above pos.
            double x = pos.m_123341_() + 0.5 + (random.nextDouble() - 0.5) * 8.0;
            double y = pos.m_123342_() + 1;
            double z = pos.m_123343_() + 0.5 + (random.nextDouble() - 0.5) * 8.0;
            entity.m_7678_(x, y, z, random.nextFloat() * 360.0F, 0.0F);

            // Non-Mob entities and spawns with no villager UUID get no extra goals. A Mob gets the
            // villager goal at priority 1 and a player-targeting goal at priority 0.
            if (entity instanceof Mob mob && this.targetVillagerId != null) {
                // Make mobs target the villager
                mob.f_21346_.m_25352_(1, new ProtectVillagerTargetGoal(mob, this.targetVillagerId, 5.0F));
                mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(mob, Player.class, true));
            }

            sWorld.m_7967_(entity);

            this.mobs.add(entity.m_142081_());
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Always returns a present tag, even when every list is empty.
        return Optional.of(new CompoundTag()).map(nbt -> {
            ListTag mobsTag = new ListTag();
            for (EntityType<?> type : this.mobTypes) {
                ResourceLocation id = ForgeRegistries.ENTITIES.getKey(type);
                if (id != null) {
                    // Types with no registry key are silently left out of the saved list.
                    mobsTag.add(StringTag.m_129297_(id.toString()));
                }
            }
            nbt.m_128365_("mobs", mobsTag);

            Adapters.INT.writeNbt(this.wave).ifPresent(tag -> nbt.m_128365_("wave", tag));
            Adapters.INT.writeNbt(this.maxWaves).ifPresent(tag -> nbt.m_128365_("maxWaves", tag));

            ListTag mobsArray = new ListTag();
            for (UUID id : this.mobs) {
                mobsArray.add(StringTag.m_129297_(id.toString()));
            }
            nbt.m_128365_("active", mobsArray);

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.mobTypes.clear();
        // Names that do not parse or match no registered type are skipped, so loading can shrink
        // the list.
        if (nbt.m_128423_("mobs") instanceof ListTag mobsTag) {
            for (Tag base : mobsTag) {
                ResourceLocation id = ResourceLocation.m_135820_(base.m_7916_());
                if (id != null) {
                    EntityType<?> type = ForgeRegistries.ENTITIES.getValue(id);
                    if (type != null) {
                        this.mobTypes.add(type);
                    }
                }
            }
        }

        this.wave = Adapters.INT.readNbt(nbt.m_128423_("wave")).orElse(0);
        this.maxWaves = Adapters.INT.readNbt(nbt.m_128423_("maxWaves")).orElse(0);

        this.mobs.clear();
        if (nbt.m_128423_("active") instanceof ListTag mobsTag) {
            for (int index = 0; index < mobsTag.size(); index++) {
                // UUID.fromString throws IllegalArgumentException on a malformed entry, which
                // aborts the rest of the load.
                this.mobs.add(UUID.fromString(mobsTag.m_128778_(index)));
            }
        }
    }
}
