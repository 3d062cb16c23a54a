/*
 * Keeps the spectator records in VaultSpectatorData in line with who is online, using Forge bus
 * handlers for logout, login and server stopping. Each handler fetches the server-wide data
 * object. It then either ends spectating sessions or moves watchers to a new target through the
 * static helpers. On shutdown, every online player's session ends before a forced save, so the
 * stored state includes those endings.
 */
package selnenor.vault.event.event;

import selnenor.vault.world.data.VaultSpectatorData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SpectatorEvents {

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server players attached to a running server are handled; anything else returns
        // before the saved data is touched.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.m_20194_() == null) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        VaultSpectatorData data = VaultSpectatorData.get(server);

        // Handle when player is spectating
        if(data.isPlayerSpectating(player.m_142081_())) {
            VaultSpectatorData.stopSpectating(player.m_142081_());
        }

        // Handle when the player is being spectated
        for(UUID watcher : data.getSpectatorsWatchingPlayer(player.m_142081_())) {
            VaultSpectatorData.changeSpectatorTarget(watcher, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.m_20194_() == null) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        VaultSpectatorData data = VaultSpectatorData.get(server);

        // Handle when player is spectating and target is not available
        if(data.isPlayerSpectating(player.m_142081_())) {
            UUID target = data.getSpectatingTarget(player.m_142081_());
            // A null stored target and a target missing from the online player list are treated
            // alike: both lead to a retarget.
            ServerPlayer targetPlayer = target != null ? server.m_6846_().m_11259_(target) : null;

            if (targetPlayer == null) {
                // Move to new spectator target if possible
                VaultSpectatorData.changeSpectatorTarget(player.m_142081_());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        VaultSpectatorData data = VaultSpectatorData.get(server);
        for(ServerPlayer player : server.m_6846_().m_11314_()) {
            if(data.isPlayerSpectating(player.m_142081_())) {
                VaultSpectatorData.stopSpectating(player.m_142081_());
            }
        }
        // Saves after the loop, so the ended sessions are stored before the server stops.
        data.forceSave();
    }

}
