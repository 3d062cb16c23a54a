/*
 * Ignites a mob hit by a direct melee blow, with burn damage per second equal to the hit's damage
 * times the strongest grant. The listener runs at high priority, so it reads the hit's amount
 * before normal-priority listeners can change it. Zero or negative hits, targets that are not
 * mobs, and hits the melee filter rejects are ignored.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.effect.Burning;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.ability.effect.RampageAbility;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Firebrand</b> — a direct melee hit sets the struck mob on fire for
 * {@value #BURN_SECONDS} seconds (see {@link Burning}), burning for a share of the
 * hit's damage every second.
 *
 * <p>The hit is filtered by {@link RampageAbility#isOnHit}; the share is the
 * strongest {@code vault_gear_firebrand} grant.
 */
@Mod.EventBusSubscriber
public final class Firebrand {

    /** How long a hit sets the target on fire, in seconds. */
    public static final int BURN_SECONDS = 4;

    /** {@link #BURN_SECONDS} converted to burn ticks. */
    private static final int BURN_TICKS = Burning.ticksForBurns(BURN_SECONDS);

    private Firebrand() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void setBurningOnFullyChargedHit(LivingHurtEvent event) {
        if (event.getAmount() <= 0.0F || !(event.getEntityLiving() instanceof Mob target)
                || !RampageAbility.isOnHit(event)) {
            return;
        }
        // The cast relies on the melee filter having passed, with the damage source crediting a
        // server player.
        ServerPlayer player = (ServerPlayer) event.getSource().m_7639_();
        float burnShareEverySecond = StrongestCopy.of(player, ModGearAttributes.FIREBRAND);
        if (burnShareEverySecond > 0.0F) {
            // Example: a 12-damage hit with a 0.25 share burns for 3 each second over the
            // four-second burn.
            Burning.ignite(target, player, event.getAmount() * burnShareEverySecond, BURN_TICKS);
        }
    }
}
