/*
 * Computes the bonus damage an attacker gains for hitting a target from behind. The strongest
 * grant from the attacker's snapshot is returned whole when the attacker stands in the half-plane
 * behind the victim, and zero otherwise. Self-hits, non-positive grants, tick or reflected damage,
 * and hits made while the burning-attack flag is set all yield zero.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.event.ActiveFlags;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshot;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Blindside</b> — extra damage that only counts when the blow comes from behind.
 *
 * <p>"Behind" is read from the victim's body yaw. Tick or reflected damage (see
 * {@link GreedTreeMechanics#isTickOrReflected(net.minecraft.world.damagesource.DamageSource,
 * net.minecraft.world.entity.LivingEntity)}) and burning attacks get no bonus.
 */
public final class Blindside {

    private Blindside() {
    }

    /**
     * Only the strongest {@code vault_gear_blindside} grant counts.
     */
    public static float damageIncreaseFromBehind(DamageSource source, LivingEntity attacker, LivingEntity attacked,
                                                 AttributeSnapshot attackerSnapshot) {
        // Hitting yourself never earns the bonus.
        if (attacker == attacked) {
            return 0.0F;
        }
        float increase = StrongestCopy.of(attackerSnapshot, ModGearAttributes.BLINDSIDE);
        if (increase <= 0.0F
                || GreedTreeMechanics.isTickOrReflected(source, attacked)
                || ActiveFlags.IS_BURNING_ATTACKING.isSet()) {
            return 0.0F;
        }
        return standsBehind(attacker, attacked) ? increase : 0.0F;
    }

    /**
     * Behind means the victim's forward vector has a negative dot product with the
     * horizontal direction to the attacker.
     */
    private static boolean standsBehind(LivingEntity attacker, LivingEntity attacked) {
        // Pitch zero keeps the facing vector horizontal, so differences in height never matter.
        Vec3 facing = Vec3.m_82498_(0.0F, attacked.f_20883_);
        double towardsAttackerX = attacker.m_20185_() - attacked.m_20185_();
        double towardsAttackerZ = attacker.m_20189_() - attacked.m_20189_();
        // Example: a victim facing +Z with the attacker 2 blocks toward -Z gives 0·0 + 1·(-2) =
        // -2, so the attacker is behind; an attacker exactly to the side gives 0 and counts as not
        // behind.
        return facing.f_82479_ * towardsAttackerX + facing.f_82481_ * towardsAttackerZ < 0.0;
    }
}
