/*
 * Speeds up and raises the jumps of entities under the effect. Speed comes from a fixed
 * MULTIPLY_TOTAL movement-speed modifier registered in the constructor. The jump boost comes from
 * a jump event handler that adds upward velocity. Neither part depends on the amplifier.
 */
package selnenor.vault.effect;

import selnenor.vault.init.ModEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PyreticEffect extends MobEffect {
    private static final String PYRETIC_SPEED_MODIFIER_ID = "e4b7c2a1-3f5d-4a8e-9b1c-6d2e8f0a4c7b";
    private static final double JUMP_BOOST_VELOCITY = 0.2D;

    public PyreticEffect(ResourceLocation id) {
        super(MobEffectCategory.BENEFICIAL, 0xFFCC44);
        this.setRegistryName(id);
        // MULTIPLY_TOTAL at 0.4 scales final speed by 1.4.
        this.m_19472_(Attributes.f_22279_, PYRETIC_SPEED_MODIFIER_ID, 0.4D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Asks for a tick call every tick, though this class adds no per-tick work of its own.
        return true;
    }

    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // The check runs for every jumping living entity, so only those with PYRETIC are changed.
        if (entity.m_21023_(ModEffects.PYRETIC)) {
            Vec3 motion = entity.m_20184_();
            // Adds a flat 0.2 to vertical motion, so a normal jump of 0.42 becomes 0.62, with
            // horizontal motion kept as is.
            entity.m_20334_(motion.f_82479_, motion.f_82480_ + JUMP_BOOST_VELOCITY, motion.f_82481_);
        }
    }
}
