/*
 * Drives a KnightEntity's melee attacks against its m_5448_ result. The goal runs while that
 * entity is alive and, for a player, while neither m_7500_ nor m_5833_ is true. Each tick the
 * knight looks toward the entity, paths after it with a refresh delay that grows with distance,
 * and starts a melee attack once within reach. While isAttacking is true, navigation is halted.
 * m_8056_ and m_8041_ toggle m_21561_; m_8056_ also resets the path delay, and m_8041_ stops
 * navigation.
 */
package selnenor.vault.entity.boss.goal;

import selnenor.vault.entity.boss.KnightEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class KnightMeleeAttackGoal extends Goal {
    private final KnightEntity knight;
    /**
     * Ticks until the next path request. Setting it to 0 in m_8056_ makes the first tick repath at
     * once.
     */
    private int pathRecalcCooldown;

    public KnightMeleeAttackGoal(KnightEntity knight) {
        this.knight = knight;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.knight.m_5448_();
        return target != null && target.m_6084_();
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.knight.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        }
        if (target instanceof Player player) {
            return !player.m_7500_() && !player.m_5833_();
        }
        return true;
    }

    @Override
    public void m_8056_() {
        this.knight.m_21561_(true);
        this.pathRecalcCooldown = 0;
    }

    @Override
    public void m_8041_() {
        this.knight.m_21561_(false);
        this.knight.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.knight.m_5448_();
        if (target == null) {
            return;
        }

        this.knight.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // During an attack the knight halts and skips both pathing and the reach check, so no
        // second attack can start.
        if (this.knight.isAttacking()) {
            this.knight.m_21573_().m_26573_();
            return;
        }

        double distSq = this.knight.m_20280_(target);
        this.updatePathing(target, distSq);

        double reach = this.knight.getAttackReach();
        // Compares the squared reach plus the target's m_20205_ value with the squared distance.
        // Reach 3 plus 0.6 allows distSq up to 9.6.
        double reachSq = reach * reach + target.m_20205_();
        // canStartMeleeAttack still gates the attack inside reach. Navigation stops first, so the
        // knight attacks standing still.
        if (distSq <= reachSq && this.knight.canStartMeleeAttack()) {
            this.knight.m_21573_().m_26573_();
            this.knight.startMeleeAttack();
        }
    }

    private void updatePathing(LivingEntity target, double distSq) {
        // Floored at 0, so after m_8056_ resets it the check below fires on the first tick.
        this.pathRecalcCooldown = Math.max(0, this.pathRecalcCooldown - 1);
        if (this.pathRecalcCooldown <= 0) {
            this.knight.m_21573_().m_5624_(target, 1.0);
            // Recalculate the path less often the farther away the target is
            this.pathRecalcCooldown = 4 + this.knight.m_21187_().nextInt(7);
            // The new cooldown is 4 to 10 ticks, plus 10 beyond 1024 (32 squared) or plus 5 beyond
            // 256 (16 squared). A target at distSq 500 therefore waits 9 to 15 ticks.
            if (distSq > 1024.0) {
                this.pathRecalcCooldown += 10;
            } else if (distSq > 256.0) {
                this.pathRecalcCooldown += 5;
            }
        }
    }
}
