package selnenor.vault.entity.boss;

import selnenor.vault.entity.boss.attack.IMeleeAttack;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The common part of the vault bosses: the attack move currently shown (synched so clients can
 * animate it; an empty string means none), the melee attacks the boss knows by name, and the
 * goals its traits add.
 */
public abstract class VaultBossBaseEntity extends Monster {

    private static final EntityDataAccessor<String> ACTIVE_ATTACK_MOVE =
            SynchedEntityData.m_135353_(VaultBossBaseEntity.class, EntityDataSerializers.f_135030_);
    public static final int TRAIT_GOAL_PRIORITY = 2;

    protected VaultBossBaseEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTIVE_ATTACK_MOVE, "");
    }

    public Optional<String> getActiveAttackMove() {
        String move = this.f_19804_.m_135370_(ACTIVE_ATTACK_MOVE);
        return move == null || move.isEmpty() ? Optional.empty() : Optional.of(move);
    }

    /** Sets the move shown; "" clears it. */
    public void setActiveAttackMove(String attackMove) {
        this.f_19804_.m_135381_(ACTIVE_ATTACK_MOVE, attackMove == null ? "" : attackMove);
    }

    /** The melee attacks this boss can be given, by name; each factory takes the damage multiplier. */
    public Map<String, BiFunction<VaultBossBaseEntity, Double, IMeleeAttack>> getMeleeAttackFactories() {
        return Map.of();
    }

    /** Adds a goal that a trait brings. */
    public void addTraitGoal(Goal goal) {
        this.f_21345_.m_25352_(TRAIT_GOAL_PRIORITY, goal);
    }
}
