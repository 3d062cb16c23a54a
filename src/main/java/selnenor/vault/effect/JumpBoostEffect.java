/*
 * Provides a mod jump-boost effect whose levels shorten fall distance. It also offers helpers that
 * read its level, either alone or added to the levels of MobEffects.f_19603_, for jump
 * calculations made elsewhere.
 */
package selnenor.vault.effect;

import selnenor.vault.init.ModEffects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JumpBoostEffect extends BasicEffect {

    private static final double JUMP_POWER_PER_LEVEL = 0.1;

    public JumpBoostEffect(int color, ResourceLocation id) {
        super(MobEffectCategory.BENEFICIAL, color, id);
    }

    public static double ownJumpPower(LivingEntity entity) {
        // E.g. amplifier 2 gives 3 levels and 0.3 jump power; with no effect the result is 0.
        return JUMP_POWER_PER_LEVEL * ownLevels(entity);
    }

    public static int allJumpBoostLevels(LivingEntity entity) {
        // Both effects count as amplifier plus one, and a missing effect counts as 0.
        return ownLevels(entity) + levelsOf(entity.m_21124_(MobEffects.f_19603_));
    }

    private static int ownLevels(LivingEntity entity) {
        return levelsOf(entity.m_21124_(ModEffects.JUMP_BOOST));
    }

    private static int levelsOf(@Nullable MobEffectInstance instance) {
        return instance == null ? 0 : instance.m_19564_() + 1;
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Only the mod effect reduces falls; f_19603_ levels are not counted here.
        int levels = ownLevels(event.getEntityLiving());

        if (levels > 0) {
            // Each level removes one block of fall distance, never going below 0: 3 levels turn a
            // 5-block fall into 2 and a 2-block fall into 0.
            event.setDistance(Math.max(0, event.getDistance() - levels));
        }
    }
}
