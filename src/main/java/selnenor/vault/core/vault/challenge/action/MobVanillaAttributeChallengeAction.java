/*
 * Gives each mob it is told about the inherited attribute bonus. A living entity that has the
 * configured attribute gets a modifier keyed by this action's UUID, using the current amount and
 * the configured operation. Non-living entities, and mobs without that attribute, are left alone.
 */
package selnenor.vault.core.vault.challenge.action;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobVanillaAttributeChallengeAction extends VanillaAttributeChallengeAction {

    @Override
    public void onSummonMob(Entity summoned) {
        if (!(summoned instanceof LivingEntity livingEntity))
            return;

        AttributeInstance instance = livingEntity.m_21051_(this.getConfig().attribute);
        if (instance == null)
            return;

        // Any earlier modifier with this UUID is removed first, so repeated calls replace it
        // instead of stacking.
        instance.m_22120_(this.uuid);
        instance.m_22125_(new AttributeModifier(
                this.uuid, "Raid Modifier",
                this.amount, this.getConfig().operation)
        );
        // Refill health so the raised max health takes effect immediately
        if (this.getConfig().attribute == Attributes.f_22276_) {
            livingEntity.m_21153_(livingEntity.m_21233_());
        }
    }
}
