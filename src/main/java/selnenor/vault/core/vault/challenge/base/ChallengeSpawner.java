/*
 * Tracks the entities that belong to a challenge by UUID and keeps running health totals for them.
 * Listeners registered on the common entity events add newly initialized living entities, but only
 * while the capture flag is on, and drop entities that leave the given level. Listeners are
 * registered with this spawner as owner, so onDetach can release them all at once. Health is
 * recomputed by looking each UUID up in the level, and the health values and the ID set round-trip
 * through NBT.
 */
package selnenor.vault.core.vault.challenge.base;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.event.CommonEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.EventPriority;

public abstract class ChallengeSpawner implements ISerializable<CompoundTag, JsonObject> {
    /**
     * Holds UUIDs rather than entity references, so every lookup goes through the level and the
     * set can be saved and restored.
     */
    private final Set<UUID> trackedEntities = new HashSet<>();
    @Getter
    private double currentHealth;
    @Getter
    private double totalHealth;
    /**
     * Read at event time by the initialize listener, so toggling it later affects listeners that
     * are already registered.
     */
    private boolean captureNewEntities;

    protected ChallengeSpawner() {}

    public abstract boolean isCompleted();

    protected void registerTrackedLeave(Level level) {
        this.registerTrackedLeave(level, EventPriority.NORMAL);
    }

    /**
     * Only leave events from this exact level count, and the removal hook fires only when the UUID
     * was actually tracked, so untracked or repeated leaves are ignored.
     */
    protected void registerTrackedLeave(Level level, EventPriority priority) {
        CommonEvents.ENTITY_LEAVE.register(this, event -> {
            if (event.getEntity().f_19853_ != level) return;

            UUID id = event.getEntity().m_142081_();
            if (this.trackedEntities.remove(id)) {
                this.onTrackedEntityRemoved(event.getEntity());
            }
        }, priority.ordinal());
    }

    protected void registerTrackedInitialize(Level level) {
        this.registerTrackedInitialize(level, EventPriority.NORMAL, living -> true);
    }

    protected void registerTrackedInitialize(Level level, Predicate<LivingEntity> filter) {
        this.registerTrackedInitialize(level, EventPriority.NORMAL, filter);
    }

    protected void registerTrackedInitialize(Level level, EventPriority priority, Predicate<LivingEntity> filter) {
        CommonEvents.ENTITY_INITIALIZE.register(this, event -> {
            LivingEntity mob = event.getMob();
            if (!this.captureNewEntities) return;
            if (mob.f_19853_ != level) return;
            if (!filter.test(mob)) return;

            this.trackEntity(mob);
        }, priority.ordinal());
    }

    protected void beginTrackingNewEntities() {
        this.captureNewEntities = true;
    }

    protected void endTrackingNewEntities() {
        this.captureNewEntities = false;
    }

    /**
     * Restores the previous flag value rather than forcing false, so an outer
     * beginTrackingNewEntities stays in effect; the finally block restores it even if the runnable
     * throws.
     */
    protected void withTrackedEntityCapture(Runnable runnable) {
        boolean previous = this.captureNewEntities;
        this.captureNewEntities = true;
        try {
            runnable.run();
        } finally {
            this.captureNewEntities = previous;
        }
    }

    /**
     * Set.add returns false for an already tracked UUID, so onTrackedEntityAdded fires at most
     * once per ID; a non-living entity is tracked without the hook.
     */
    protected void trackEntity(Entity entity) {
        if (entity == null) return;
        if (this.trackedEntities.add(entity.m_142081_()) && entity instanceof LivingEntity living) {
            this.onTrackedEntityAdded(living);
        }
    }

    /**
     * Unlike trackEntity, this adds the ID without calling onTrackedEntityAdded.
     */
    protected void addTrackedEntityId(UUID id) {
        if (id != null) {
            this.trackedEntities.add(id);
        }
    }

    protected void setTrackedEntityIds(Collection<UUID> ids) {
        this.trackedEntities.clear();
        if (ids != null) {
            this.trackedEntities.addAll(ids);
        }
    }

    /**
     * A read-only view over the live set, so it changes as entities are tracked or removed.
     */
    protected Collection<UUID> getTrackedEntityIds() {
        return Collections.unmodifiableSet(this.trackedEntities);
    }

    protected boolean isTrackingEmpty() {
        return this.trackedEntities.isEmpty();
    }

    protected void clearTrackedEntities() {
        this.trackedEntities.clear();
    }

    protected void removeInvalidTrackedEntities(ServerLevel world) {
        // Drops each ID for which the level returns no entity.
        this.trackedEntities.removeIf(id -> world.m_8791_(id) == null);
    }

    /**
     * Current health is rebuilt from zero, and IDs that do not resolve to a living entity add
     * nothing. For example, mobs at 20/20 and 10/20 give current 30 and total 40; if the first
     * then dies, total computes as 20 but stays 40.
     */
    protected void updateTrackedHealth(ServerLevel world) {
        double total = 0;
        this.currentHealth = 0;
        for (UUID id : this.trackedEntities) {
            Entity entity = world.m_8791_(id);
            if (entity instanceof LivingEntity living) {
                this.currentHealth += (double) living.m_21223_();
                total += (double) living.m_21233_();
            }
        }

        // the total only ever grows, so it keeps the highest combined max health seen
        if (total > this.totalHealth) {
            this.totalHealth = total;
        }
    }

    protected void resetTrackedHealth() {
        this.currentHealth = 0;
        this.totalHealth = 0;
    }

    protected void restoreCurrentHealth(double value) {
        this.currentHealth = value;
    }

    protected void restoreTotalHealth(double value) {
        this.totalHealth = value;
    }

    protected void onTrackedEntityAdded(LivingEntity entity) {
    }

    protected void onTrackedEntityRemoved(Entity entity) {
    }

    /**
     * Releases the listeners first, then resets the tracked IDs, both health values and the
     * capture flag.
     */
    public void onDetach() {
        CommonEvents.release(this);
        this.clearTrackedEntities();
        this.resetTrackedHealth();
        this.captureNewEntities = false;
    }

    public void despawnAll(ServerLevel world) {
        // Iterates over a copy so the set can be changed during the loop; tracked IDs that are not
        // living entities are cleared without being discarded.
        List<UUID> mobsToRemove = new ArrayList<>(getTrackedEntityIds());
        for (UUID id : mobsToRemove) {
            Entity entity = world.m_8791_(id);
            if (entity instanceof LivingEntity living) {
                living.m_142687_(Entity.RemovalReason.DISCARDED);
            }
        }
        this.clearTrackedEntities();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag tag = new CompoundTag();
        Adapters.DOUBLE.writeNbt(this.totalHealth).ifPresent(nbt -> tag.m_128365_("totalHealth", nbt));
        Adapters.DOUBLE.writeNbt(this.currentHealth).ifPresent(nbt -> tag.m_128365_("currentHealth", nbt));

        ListTag trackedList = new ListTag();
        for (UUID id : this.trackedEntities) {
            Adapters.UUID.writeNbt(id).ifPresent(trackedList::add);
        }
        tag.m_128365_("mobs", trackedList);
        return Optional.of(tag);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // A missing key reads as 0.
        this.totalHealth = Adapters.DOUBLE.readNbt(nbt.m_128423_("totalHealth")).orElse(0D);
        this.currentHealth = Adapters.DOUBLE.readNbt(nbt.m_128423_("currentHealth")).orElse(0D);
        // Loading replaces the tracked set rather than merging into it; listeners and the capture
        // flag are not restored here.
        this.trackedEntities.clear();
        // 11 is the int array tag type used for UUIDs
        ListTag list = nbt.m_128437_("mobs", 11);
        for (Tag tag : list) {
            Adapters.UUID.readNbt(tag).ifPresent(this.trackedEntities::add);
        }
    }
}
