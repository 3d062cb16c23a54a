package selnenor.vault.entity.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

/**
 * Melee attack goal for mobs that are not monsters by nature (goats, cows): chases the target and
 * hits it when in reach, but only while the target is alive and not a creative or spectator player.
 */
public class MobAttackGoal extends MeleeAttackGoal {

    private final PathfinderMob attacker;

    public MobAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) {
        super(mob, speed, followEvenIfNotSeen);
        this.attacker = mob;
    }

    @Override
    public boolean m_8036_() {
        return isValidTarget(this.attacker.m_5448_()) && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return isValidTarget(this.attacker.m_5448_()) && super.m_8045_();
    }

    private static boolean isValidTarget(LivingEntity target) {
        if (target == null || !target.m_6084_()) {
            return false;
        }
        return !(target instanceof net.minecraft.world.entity.player.Player player) || (!player.m_7500_() && !player.m_5833_());
    }
}
