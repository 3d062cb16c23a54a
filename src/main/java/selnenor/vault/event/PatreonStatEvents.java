/*
 * Feeds PatreonGearStatTracker from server events, acting only for players whom PatreonManager
 * reports as patrons. A patron's mob kill is recorded against the main-hand item when that item is
 * trackable, and damage a patron takes is recorded against each trackable armor stack. The tracker
 * is flushed at the end of every patron tick and on a patron's death. Login marks a patron's
 * inventory dirty, and logout clears tracker state for any server player.
 */
package selnenor.vault.event;

import selnenor.vault.gear.stats.PatreonGearStatHelper;
import selnenor.vault.gear.stats.PatreonGearStatTracker;
import selnenor.vault.www.patreon.PatreonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PatreonStatEvents {

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().f_19853_.m_5776_()) {
            return;
        }

        // Death of a patron
        if (event.getEntity() instanceof ServerPlayer player) {
            // A patron's death only flushes and records nothing. A non-patron player's death
            // returns here, before the kill branch, so it never counts as a kill.
            if (!PatreonManager.getInstance().isUserPatreon(player.m_142081_())) {
                return;
            }

            PatreonGearStatTracker.flush(player);
            return;
        }

        // Other players are not counted as weapon kills
        if (event.getEntity() instanceof Player) return;

        // Death of a mob
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            if (!PatreonManager.getInstance().isUserPatreon(player.m_142081_())) {
                return;
            }

            // The kill is credited to whatever m_21205_ holds when the death event fires, and only
            // if isTrackableDamage accepts that item.
            ItemStack weapon = player.m_21205_(); // Main Hand Weapon

            if (!PatreonGearStatHelper.isTrackableDamage(weapon)) {
                return;
            }

            PatreonGearStatTracker.recordKill(player, weapon);
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Armor being checked
        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.f_19853_.m_5776_()) {
                return;
            }

            if (!PatreonManager.getInstance().isUserPatreon(player.m_142081_())) {
                return;
            }

            // Recorded damage is capped at m_21223_ plus m_6103_: with values of 6 and 4, a
            // 25-point hit records 10.
            double maxDamage = player.m_21223_() + player.m_6103_();
            double amount = Math.min(event.getAmount(), maxDamage);

            if (amount <= 0) {
                return;
            }

            // Every stack in f_35975_ that passes isTrackableArmor gets the same full amount; the
            // amount is not split between stacks.
            player.m_150109_().f_35975_.stream()
                    .filter(PatreonGearStatHelper::isTrackableArmor)
                    .forEach(stack -> {
                        PatreonGearStatTracker.recordDamage(player, stack, amount);
                    });
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            if (player.f_19853_.m_5776_()) {
                return;
            }

            if (!PatreonManager.getInstance().isUserPatreon(player.m_142081_())) {
                return;
            }

            PatreonGearStatTracker.flush(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            if (!PatreonManager.getInstance().isUserPatreon(player.m_142081_())) {
                return;
            }

            PatreonGearStatTracker.markInventoryDirty(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // Cleared with no patron check, so tracker state is dropped for every server player on
            // logout.
            PatreonGearStatTracker.clearPlayer(player);
        }
    }
}
