/*
 * Miner zombie whose melee attack, once the inherited attack reports success, also gives a living
 * target mining fatigue; a failed attack returns false with no effect.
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

public class Tier4MinerZombieEntity extends MinerZombieEntity {

	public Tier4MinerZombieEntity(EntityType<? extends Zombie> entityType, Level world) {
		super(entityType, world);
	}

	@Override
	public boolean m_7327_(@Nonnull Entity target) {
		// The effect is added only after the inherited attack succeeded, so a failed attack adds
		// nothing.
		if (!super.m_7327_(target))
			return false;

		if (target instanceof LivingEntity) {
			LivingEntity livingTarget = (LivingEntity) target;
			// Forty ticks is two seconds at the standard 20 ticks per second; amplifier 1 is the
			// effect's second level.
			livingTarget.m_7292_(new MobEffectInstance(ModEffects.MINING_FATIGUE, 40, 1, true, true));
		}

		return true;
	}
}
