/*
 * Turns hits on an entity into one combined strength and horizontal direction, then replays them
 * as joint motion. record adds each attacker's scaled strength into pending sums, capped at
 * MAX_PENDING_STRENGTH. When owner.f_19853_.f_46443_ is false, tick passes the pending totals to
 * the entity data through the SyncedHitData accessors, bumps sequence and clears the sums. When
 * the flag is true, tick watches sequence instead: on each change it turns the direction into the
 * dummy's own frame, calls motion.strike, and then advances motion on every call. defineSyncedData
 * creates the accessors and SyncedHitData.define gives them starting values, so both must run
 * before tick reads them.
 */
package selnenor.vault.entity.dummy;

import selnenor.vault.greed.tree.GreedTreeMechanics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class DummyHitReaction {
    /**
     * Number of attackers that keep their own TrainingDummyResponse; a 17th distinct attacker
     * removes the one touched least recently.
     */
    private static final int TRACKED_ATTACKERS = 16;
    /**
     * Cap on strength summed between two publishing ticks; for example, with 2.5 pending, a hit
     * worth 1.2 adds only 0.5.
     */
    private static final float MAX_PENDING_STRENGTH = 3.0f;

    private final LivingEntity owner;
    private final SyncedHitData syncedData;
    // Access-ordered, so the attacker that hit least recently is evicted first.
    private final Map<UUID, TrainingDummyResponse> responses = new LinkedHashMap<>(16, 0.75f, true);
    private final TrainingDummyMotion motion = new TrainingDummyMotion();
    private float pendingStrength;
    /**
     * The pending direction is weighted by the accepted strength, so normalizing it in tick gives
     * a strength-weighted average direction.
     */
    private float pendingDirectionX;
    private float pendingDirectionZ;
    /**
     * Starts at 0, the same as the sequence default in define, so nothing replays before the first
     * real hit.
     */
    private int lastHitSequence;

    public DummyHitReaction(LivingEntity owner, SyncedHitData syncedData) {
        this.owner = owner;
        this.syncedData = syncedData;
    }

    public static SyncedHitData defineSyncedData(Class<? extends Entity> entityClass) {
        return new SyncedHitData(
                SynchedEntityData.m_135353_(entityClass, EntityDataSerializers.f_135029_),
                SynchedEntityData.m_135353_(entityClass, EntityDataSerializers.f_135029_),
                SynchedEntityData.m_135353_(entityClass, EntityDataSerializers.f_135029_),
                SynchedEntityData.m_135353_(entityClass, EntityDataSerializers.f_135028_));
    }

    public void record(Entity attacker, DamageSource source, float damage) {
        // Ignored when the flag is set or when the damage is not a finite positive number.
        if (owner.f_19853_.f_46443_ || !Float.isFinite(damage) || damage <= 0) {
            return;
        }
        UUID attackerId = attacker.m_142081_();
        // Eviction runs before computeIfAbsent, so the map never exceeds TRACKED_ATTACKERS;
        // containsKey does not change access order, and the iterator's first key is the eldest
        // entry.
        if (!responses.containsKey(attackerId) && responses.size() >= TRACKED_ATTACKERS) {
            responses.remove(responses.keySet().iterator().next());
        }
        boolean overTime = GreedTreeMechanics.isDamageOverTimeTickOrReflect(source, owner);
        float strength = responses
                .computeIfAbsent(attackerId, ignored -> new TrainingDummyResponse())
                .hit(damage, overTime, owner.f_19797_);

        Vec3 origin = source.m_7270_();
        // Points from the damage origin, or from the attacker's position when the origin is null,
        // toward the dummy, with the vertical part zeroed by m_82542_(1, 0, 1) and then
        // normalized.
        Vec3 direction = owner.m_20182_().m_82546_(origin == null ? attacker.m_20182_() : origin).m_82542_(1, 0, 1).m_82541_();
        // When both positions coincide horizontally, the vector is near zero, so the attacker's
        // m_20154_ vector, flattened the same way, is used instead.
        if (direction.m_82556_() < 0.001) {
            direction = attacker.m_20154_().m_82542_(1, 0, 1).m_82541_();
        }
        // Once the cap is reached, accepted is 0 and the hit adds neither strength nor direction.
        float accepted = Math.min(strength, MAX_PENDING_STRENGTH - pendingStrength);
        pendingStrength += accepted;
        pendingDirectionX += (float) direction.f_82479_ * accepted;
        pendingDirectionZ += (float) direction.f_82481_ * accepted;
    }

    public void tick() {
        SynchedEntityData entityData = owner.m_20088_();
        if (owner.f_19853_.f_46443_) {
            int sequence = entityData.m_135370_(syncedData.sequence());
            // A change in the sequence counter, not in the values, marks a new hit, so two
            // identical hits in a row still both replay.
            if (sequence != lastHitSequence) {
                lastHitSequence = sequence;
                float yaw = (float) Math.toRadians(owner.m_146908_());
                float directionX = entityData.m_135370_(syncedData.directionX());
                float directionZ = entityData.m_135370_(syncedData.directionZ());
                // Project the world-space hit direction onto the dummy's facing.
                float forward = -directionX * (float) Math.sin(yaw) + directionZ * (float) Math.cos(yaw);
                float sideways = directionX * (float) Math.cos(yaw) + directionZ * (float) Math.sin(yaw);
                motion.strike(entityData.m_135370_(syncedData.strength()), forward, sideways, sequence);
            }
            // Runs every tick, even without a new hit, so the joints keep settling.
            motion.tick();
            return;
        }
        // Nothing is published on ticks with no accepted hit, so sequence changes only for real
        // hits.
        if (pendingStrength <= 0) {
            return;
        }
        double length = Math.hypot(pendingDirectionX, pendingDirectionZ);
        entityData.m_135381_(syncedData.strength(), pendingStrength);
        // If the weighted directions cancel, for example equal hits from opposite sides, the
        // length is at most 0.001 and the direction defaults to (0, 1).
        entityData.m_135381_(syncedData.directionX(), length > 0.001 ? (float) (pendingDirectionX / length) : 0);
        entityData.m_135381_(syncedData.directionZ(), length > 0.001 ? (float) (pendingDirectionZ / length) : 1);
        // Incremented from its current synced value, which the other side compares with its
        // lastHitSequence.
        entityData.m_135381_(syncedData.sequence(), entityData.m_135370_(syncedData.sequence()) + 1);
        pendingStrength = 0;
        pendingDirectionX = 0;
        pendingDirectionZ = 0;
    }

    public TrainingDummyMotion getMotion() {
        return motion;
    }

    public record SyncedHitData(
            EntityDataAccessor<Float> strength,
            EntityDataAccessor<Float> directionX,
            EntityDataAccessor<Float> directionZ,
            EntityDataAccessor<Integer> sequence) {
        /**
         * All start at zero; sequence 0 matches lastHitSequence's initial value.
         */
        public void define(SynchedEntityData entityData) {
            entityData.m_135372_(strength, 0f);
            entityData.m_135372_(directionX, 0f);
            entityData.m_135372_(directionZ, 0f);
            entityData.m_135372_(sequence, 0);
        }
    }
}
