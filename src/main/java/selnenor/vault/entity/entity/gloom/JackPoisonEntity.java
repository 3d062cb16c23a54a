/*
 * Adds poison to the inherited melee attack. Only a hit the base attack accepts reaches the
 * effect, and only living targets can receive it.
 */
package selnenor.vault.entity.entity.gloom;

import selnenor.vault.init.ModEffects;

import javax.annotation.Nonnull;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public class JackPoisonEntity extends JackEntity {

    public JackPoisonEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_7327_(@Nonnull Entity target) {
        // A refused or failed base hit returns early, so no poison is applied without a landed
        // attack.
        if (!super.m_7327_(target)) {
            return false;
        }

        if (target instanceof LivingEntity livingTarget) {
            // 80 ticks (4 seconds) of poison, amplifier 1
            livingTarget.m_7292_(new MobEffectInstance(ModEffects.POISON, 80, 1, true, true));
        }

        return true;
    }

}
