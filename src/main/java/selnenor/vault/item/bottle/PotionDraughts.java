package selnenor.vault.item.bottle;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.pylon.AttributePylonBuff;
import selnenor.vault.core.vault.pylon.PylonBuff;
import selnenor.vault.core.vault.pylon.StatPylonBuff;
import selnenor.vault.util.calc.PlayerStat;
import selnenor.vault.world.data.PlayerPylons;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The way a draught becomes an effect: a pylon buff keyed per effect type, so each drink replaces
 * the earlier buff of its type, plus a display effect showing the remaining time.
 */
public final class PotionDraughts {

    /** Pylon source prefix for draught deltas; the effect id follows, so each type replaces itself. */
    public static final String SOURCE_PREFIX = "potion:";

    private static final float PERCENT = 100F;

    private PotionDraughts() {
    }

    /**
     * Applies or refreshes a draught at the rolled percent, lasting the player's draught duration.
     */
    public static void apply(ServerPlayer player, @Nullable Vault vault, PotionEffect effect, int roll) {
        int ticks = PotionEffectDisplay.draughtTicksOf(player);
        // The roll is a whole percent, so a roll of 25 becomes 0.25 in the buff.
        PylonBuff.Config<?> buff = buffOf(effect, (float) roll / PERCENT, ticks);

        // Effects without a buff get neither a pylon buff nor a display effect.
        if (buff == null) {
            return;
        }

        // The source key is the prefix plus the id, such as "potion:armor", so drinking the same
        // draught again replaces its earlier buff.
        PlayerPylons.addReplacing(vault, player, buff, SOURCE_PREFIX + effect.getId());
        showDisplayEffect(player, effect, roll, ticks);
    }

    /**
     * Shows a draught's remaining time as a mob effect without particles, replacing any earlier
     * one. Does nothing when the effect has no display effect or the duration is not positive.
     * The amplifier is the given amount minus one.
     */
    public static void showDisplayEffect(ServerPlayer player, PotionEffect effect, int roll, int ticks) {
        MobEffect display = PotionEffectDisplay.displayEffectOf(effect);

        if (display == null || ticks <= 0) {
            return;
        }

        // The old effect is removed first so the new duration always applies, even when it is
        // shorter than the time left.
        player.m_21195_(display);
        // The amplifier is zero-based: a roll of 25 gives amplifier 24, and rolls of 0 or 1 give
        // 0. The effect is not ambient, shows no particles and shows its icon.
        player.m_7292_(new MobEffectInstance(display, ticks, Math.max(0, roll - 1), false, false, true));
    }

    /**
     * The draught described as a pylon buff config, or null for an effect without one.
     */
    @Nullable
    private static PylonBuff.Config<?> buffOf(PotionEffect effect, float percent, int ticks) {
        int color = PotionEffectDisplay.colorOf(effect);
        String name = PotionEffectDisplay.nameOf(effect);

        return switch (effect) {
            // Each buff gets the roll as a fraction. For speed and armor, MULTIPLY_BASE with 0.25
            // adds 25% of the base value.
            case ATTACK_DAMAGE -> StatPylonBuff.Config.of(PlayerStat.DAMAGE_INCREASE, percent, ticks, null, 0F, color, name);
            case ABILITY_POWER -> StatPylonBuff.Config.of(PlayerStat.ABILITY_POWER_PERCENT, percent, ticks, null, 0F, color, name);
            case MOVEMENT_SPEED -> AttributePylonBuff.Config.of(Attributes.f_22279_, percent,
                AttributeModifier.Operation.MULTIPLY_BASE, ticks, color, name);
            case ARMOR -> AttributePylonBuff.Config.of(Attributes.f_22284_, percent,
                AttributeModifier.Operation.MULTIPLY_BASE, ticks, color, name);
            case AREA_OF_EFFECT -> StatPylonBuff.Config.of(PlayerStat.AREA_OF_EFFECT, percent, ticks, null, 0F, color, name);
            case LUCKY_HIT -> StatPylonBuff.Config.of(PlayerStat.LUCKY_HIT_CHANCE, percent, ticks, null, 0F, color, name);
            // Basic effects and SPELLBREW have no pylon buff and end up here.
            default -> null;
        };
    }
}
