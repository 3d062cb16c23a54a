/*
 * Keeps a stacking Berserk effect on players. Each kill by a server player who passes
 * GreedTreeMechanics.hasCarnage re-applies the effect one amplifier higher with a fresh duration.
 * getDamageBonus turns an amplifier into a damage fraction. The effect is removed on dimension
 * travel, on the player's own death and on logout, so stacks never carry across those events.
 */
package selnenor.vault.util;

import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class PlayerBerserkHelper {
    public static final int MAX_STACKS = 20;
    public static final int DURATION_TICKS = 400;
    public static final float MULTIPLIER_PER_STACK = 0.05F;

    private PlayerBerserkHelper() {
    }

    /**
     * Clamps the amplifier to 0..19 and adds one: amplifier 0 gives 0.05, amplifier 19 gives 1.0,
     * and anything above 19 also gives 1.0.
     */
    public static float getDamageBonus(int amplifier) {
        return (Mth.m_14045_(amplifier, 0, MAX_STACKS - 1) + 1) * MULTIPLIER_PER_STACK;
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }

        if (!GreedTreeMechanics.hasCarnage(player)) {
            return;
        }

        // With no active effect the first kill starts at amplifier 0; with amplifier 4 the next
        // kill writes 5, and at 19 it stays at 19.
        var current = player.m_21124_(ModEffects.BERSERK);
        int amplifier = current == null ? 0 : Mth.m_14045_(current.m_19564_() + 1, 0, MAX_STACKS - 1);

        // Each kill adds a new instance, so the timer restarts at the full 400 ticks; the effect
        // is not ambient, hides its particles and shows its icon.
        player.m_7292_(new MobEffectInstance(ModEffects.BERSERK, DURATION_TICKS, amplifier, false, false, true));
    }

    @SubscribeEvent
    public static void onDimensionChange(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.m_21195_(ModEffects.BERSERK);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayer player) {
            player.m_21195_(ModEffects.BERSERK);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            player.m_21195_(ModEffects.BERSERK);
        }
    }

    public static class BerserkEffect extends MobEffect {
        public BerserkEffect(int color, ResourceLocation id) {
            super(MobEffectCategory.BENEFICIAL, color);
            setRegistryName(id);
        }
    }
}
