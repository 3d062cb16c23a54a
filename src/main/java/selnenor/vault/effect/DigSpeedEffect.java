/*
 * Scales a player's block-breaking speed by every active DigSpeedEffect. Each instance supplies a
 * factor computed from its amplifier, onBreakSpeed multiplies these factors together, and the
 * product is applied to the event's new speed. hasteFactor and miningFatigueFactor are ready-made
 * factor functions to pass in when instances are constructed.
 */
package selnenor.vault.effect;

import java.util.function.IntToDoubleFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class DigSpeedEffect extends BasicEffect {

    private static final double HASTE_BONUS_PER_LEVEL = 0.2;
    private static final double[] MINING_FATIGUE_FACTOR_PER_LEVEL = {0.3, 0.09, 0.0027, 0.00081};

    private final IntToDoubleFunction breakSpeedFactorByAmplifier;

    public DigSpeedEffect(
            MobEffectCategory category,
            int color,
            ResourceLocation id,
            IntToDoubleFunction breakSpeedFactorByAmplifier
    ) {
        super(category, color, id);
        this.breakSpeedFactorByAmplifier = breakSpeedFactorByAmplifier;
    }

    public static double hasteFactor(int amplifier) {
        // Linear bonus: amplifier 0 gives 1.2 and amplifier 2 gives 1.6.
        return 1 + HASTE_BONUS_PER_LEVEL * (amplifier + 1);
    }

    public static double miningFatigueFactor(int amplifier) {
        // Amplifiers past the end of the table reuse its last entry, so amplifier 3 and above all
        // give 0.00081.
        return MINING_FATIGUE_FACTOR_PER_LEVEL[Math.min(
                amplifier, MINING_FATIGUE_FACTOR_PER_LEVEL.length - 1
        )];
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        double factor = 1;

        for (MobEffectInstance instance : event.getPlayer().m_21220_()) {
            if (instance.m_19544_() instanceof DigSpeedEffect digSpeedEffect) {
                factor *= digSpeedEffect.breakSpeedFactorByAmplifier.applyAsDouble(
                        instance.m_19564_()
                );
            }
        }

        // A unit factor leaves the speed untouched; otherwise factors combine, e.g. haste
        // amplifier 1 with fatigue amplifier 0 gives 1.4 * 0.3 = 0.42.
        if (factor != 1) {
            event.setNewSpeed((float) (event.getNewSpeed() * factor));
        }
    }
}
