/*
 * A targeting goal that points its mob at one villager, found by UUID, only while no player is
 * inside a cube of half-width playerDetectionRange around the mob. m_8036_ looks up and stores the
 * villager, m_8056_ applies it as the target, and m_8045_ keeps it only while the current target
 * still has that UUID and the cube has no player. m_8041_ clears the target only if it is still
 * the villager, so a target set by another goal stays.
 */
package selnenor.vault.core.vault.challenge.protect;

import selnenor.vault.entity.ai.GoalTask;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ProtectVillagerTargetGoal extends GoalTask<Mob> {
    private final UUID villagerId;
    private final float playerDetectionRange;
    /**
     * Set by m_8036_ and read by m_8056_, so it is only meaningful after m_8036_ has returned
     * true.
     */
    private LivingEntity targetEntity;

    public ProtectVillagerTargetGoal(Mob entity, UUID villagerId, float playerDetectionRange) {
        super(entity);
        this.villagerId = villagerId;
        this.playerDetectionRange = playerDetectionRange;
    }

    @Override
    public boolean m_8036_() {
        Level world = this.getEntity().f_19853_;
        // Returns false unless the flag is clear and the level is a ServerLevel, because the UUID
        // lookup below needs a ServerLevel.
        if (world.f_46443_ || !(world instanceof ServerLevel)) {
            return false;
        }

        ServerLevel serverWorld = (ServerLevel) world;

        // Check if any player is within detection range
        AABB playerDetectionBox = new AABB(
                getEntity().m_20185_() - this.playerDetectionRange,
                getEntity().m_20186_() - this.playerDetectionRange,
                getEntity().m_20189_() - this.playerDetectionRange,
                getEntity().m_20185_() + this.playerDetectionRange,
                getEntity().m_20186_() + this.playerDetectionRange,
                getEntity().m_20189_() + this.playerDetectionRange
        );

        if (!world.m_45976_(Player.class, playerDetectionBox).isEmpty()) {
            return false; // Don't target villager if player is nearby
        }

        // Get the villager entity
        LivingEntity villager = (LivingEntity) serverWorld.m_8791_(this.villagerId);
        // A missing villager, or one that fails the check, leaves targetEntity unchanged and the
        // goal unused.
        if (villager == null || !villager.m_6084_()) {
            return false;
        }

        this.targetEntity = villager;
        return true;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.getEntity().m_5448_();
        // Stops as soon as the mob's target is null or has any other UUID, e.g. after the player
        // goal has taken over.
        if (target == null || !target.m_142081_().equals(this.villagerId)) {
            return false;
        }

        // Check if player is nearby
        Level world = this.getEntity().f_19853_;
        AABB playerDetectionBox = new AABB(
                getEntity().m_20185_() - this.playerDetectionRange,
                getEntity().m_20186_() - this.playerDetectionRange,
                getEntity().m_20189_() - this.playerDetectionRange,
                getEntity().m_20185_() + this.playerDetectionRange,
                getEntity().m_20186_() + this.playerDetectionRange,
                getEntity().m_20189_() + this.playerDetectionRange
        );

        // Uses the same cube as m_8036_, so a player walking in ends the villager targeting.
        return world.m_45976_(Player.class, playerDetectionBox).isEmpty();
    }

    @Override
    public void m_8056_() {
        this.getEntity().m_6710_(this.targetEntity);
    }

    @Override
    public void m_8041_() {
        if (this.getEntity().m_5448_() != null && this.getEntity().m_5448_().m_142081_().equals(this.villagerId)) {
            this.getEntity().m_6710_(null);
        }
    }
}
