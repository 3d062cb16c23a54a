/*
 * Makes an entity take extra damage in proportion to the Vulnerable amplifier, added to any
 * increase from GlassCannon. The effect does nothing on tick; all of its work happens in the
 * LivingHurtEvent handler.
 */
package selnenor.vault.effect;

import selnenor.vault.gear.unique.GlassCannon;
import selnenor.vault.init.ModEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VulnerableEffect extends MobEffect {
    public static final float DAMAGE_TAKEN_PER_STACK = 0.1F;

    public VulnerableEffect(MobEffectCategory typeIn, int liquidColorIn, ResourceLocation registryName) {
        super(typeIn, liquidColorIn);
        this.setRegistryName(registryName);
    }

    public static MobEffectInstance withStacks(int stacks, int durationTicks) {
        // The stack count is stored as the amplifier and clamped to at least 0, and both flags are
        // false.
        return new MobEffectInstance(ModEffects.VULNERABLE, durationTicks, Math.max(0, stacks),
            false, false);
    }

    @Override
    public boolean m_8093_() {
        return false;
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Ticks on durations divisible by 3, but m_6742_ is empty, so those ticks do nothing.
        return duration % 3 == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    /**
     * LOWEST priority makes this run after other hurt handlers, so it scales the amount they have
     * already set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void on(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof LivingEntity)) return;
        LivingEntity living = (LivingEntity) event.getEntity();

        MobEffectInstance effectInstance = living.m_21124_(ModEffects.VULNERABLE);
        // Each stack adds 10 percent, and amplifier 0 adds nothing. For example, amplifier 3 gives
        // 0.3, which turns a hit of 10 into 13.
        float vulnerableIncrease = effectInstance == null ? 0F
            : effectInstance.m_19564_() * DAMAGE_TAKEN_PER_STACK;
        float damageTakenIncrease = vulnerableIncrease + GlassCannon.damageTakenIncrease(living);

        // When both sources of increase are zero, the amount is left untouched.
        if (damageTakenIncrease == 0F) return;

        event.setAmount(event.getAmount() + event.getAmount() * damageTakenIncrease);
    }
}
