package selnenor.vault.util.damage;

import selnenor.vault.init.ModConfigs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Floors a player's final damage taken from attackers other than other players: after all other
 * listeners, the hit may not fall below the configured share of its amount before listeners.
 *
 * <p>Hits that bypass invulnerability and unreducible vessel hits are left untouched.</p>
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerDamageTakenFloor {
    private PlayerDamageTakenFloor() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void keepMinimumDamageTaken(LivingHurtEvent event) {
        // Must stay LOWEST so every reduction has already run. It depends on the HIGHEST capture,
        // otherwise of() throws.
        if (!(event.getEntityLiving() instanceof ServerPlayer victim) || !isFlooredHit(event.getSource(), victim)) {
            return;
        }

        // Example: 20 before listeners with a share of 0.25 gives a floor of 5. This only raises
        // the amount; a hit already at or above 5 is unchanged.
        float minimumAmount = HurtAmountBeforeListeners.of(event) * ModConfigs.GREED.getMinimumDamageTakenShare();
        if (event.getAmount() < minimumAmount) {
            event.setAmount(minimumAmount);
        }
    }

    private static boolean isFlooredHit(DamageSource source, ServerPlayer victim) {
        // A player damaging themselves is still floored; only hits from other players are exempt.
        return !source.m_19378_()
                && !VesselMechanicDamageSource.isUnreducible(source)
                && !(source.m_7639_() instanceof Player attacker && attacker != victim);
    }
}
