/*
 * Miner zombie with the same on-hit behaviour as the tier 4 variant: a successful inherited attack
 * also gives a living target mining fatigue.
 */
package selnenor.vault.entity.entity.miner_zombie;

import selnenor.vault.init.ModEffects;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public class Tier5MinerZombieEntity extends MinerZombieEntity {

	public Tier5MinerZombieEntity(EntityType<? extends Zombie> entityType, Level world) {
		super(entityType, world);
	}

	@Override
	public boolean m_7327_(@Nonnull Entity target) {
		// Nothing is applied unless the inherited attack succeeded, and its false result is passed
		// straight back.
		if (!super.m_7327_(target))
			return false;

		if (target instanceof LivingEntity) {
			LivingEntity livingTarget = (LivingEntity) target;
			// Forty ticks is two seconds at 20 ticks per second, at amplifier 1, the effect's
			// second level.
			livingTarget.m_7292_(new MobEffectInstance(ModEffects.MINING_FATIGUE, 40, 1, true, true));
		}

		return true;
	}
}
