/*
 * Tracks active pylon buffs in a static in-memory map from player UUID to buffs keyed by source
 * string; nothing here is saved. addReplacing ends any buff under the same source before building,
 * initialising and adding the new one. On the end phase of each server tick every buff ticks
 * unless its player has left the vault it was given in, and it is ended and dropped once done or
 * out of that vault; empty player maps are pruned. Logout ends and drops a player's buffs, while
 * server stop clears the map without their end hooks.
 */
package selnenor.vault.world.data;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.pylon.PylonBuff;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pylon buffs that players carry (from draughts, deck perks and the like), keyed by a source so a
 * new buff from the same source replaces the old one. Buffs tick every server tick until done; a
 * buff given inside a vault ends when the player is no longer in that vault; all of a player's
 * buffs end on logout.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerPylons {
    /**
     * Keyed by player UUID, then by source; the LinkedHashMap inner maps tick a player's buffs in
     * the order they were added.
     */
    private static final Map<UUID, Map<String, Active>> BUFFS = new HashMap<>();

    /**
     * vaultId is null for buffs given outside a vault, and such buffs never end by leaving.
     */
    private record Active(PylonBuff<?> buff, @Nullable UUID vaultId) {
    }

    private PlayerPylons() {
    }

    public static void addReplacing(@Nullable Vault vault, ServerPlayer player, PylonBuff.Config<?> config, String source) {
        MinecraftServer server = player.m_20194_();
        Map<String, Active> buffs = BUFFS.computeIfAbsent(player.m_142081_(), id -> new LinkedHashMap<>());
        // Ending the old buff first runs its onRemove before the replacement's onAdd for the same
        // source.
        Active previous = buffs.remove(source);
        if (previous != null) {
            end(previous, server);
        }

        PylonBuff<?> buff = config.build();
        buff.setPlayer(player.m_142081_());
        buff.initServer(server);
        buff.onAdd(server);
        // Captures the vault id now, so later checks compare against the vault the buff was given
        // in.
        buffs.put(source, new Active(buff, vault == null ? null : vault.get(Vault.ID)));
    }

    private static void end(Active active, MinecraftServer server) {
        active.buff().onRemove(server);
        active.buff().releaseServer();
    }

    private static boolean leftVault(Active active, MinecraftServer server) {
        if (active.vaultId() == null) {
            return false;
        }

        // A player that cannot be found counts as having left, so a vault-bound buff ends on that
        // tick.
        Optional<ServerPlayer> player = active.buff().getPlayer(server);
        if (player.isEmpty()) {
            return true;
        }

        // True when ServerVaults finds no vault for the player's level or finds one with a
        // different id.
        return ServerVaults.get(player.get().f_19853_).map(vault -> !active.vaultId().equals(vault.get(Vault.ID))).orElse(true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || BUFFS.isEmpty()) {
            return;
        }

        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        Iterator<Map<String, Active>> players = BUFFS.values().iterator();
        while (players.hasNext()) {
            Map<String, Active> buffs = players.next();
            Iterator<Active> iterator = buffs.values().iterator();
            while (iterator.hasNext()) {
                Active active = iterator.next();
                // Checked before onTick so a buff does not tick once its player is outside its
                // vault.
                if (!leftVault(active, server)) {
                    active.buff().onTick(server);
                }

                // Checked again after onTick because the tick may finish the buff; removal goes
                // through the iterator so the loop does not throw ConcurrentModificationException.
                if (active.buff().isDone() || leftVault(active, server)) {
                    end(active, server);
                    iterator.remove();
                }
            }

            if (buffs.isEmpty()) {
                players.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed for any player, but the end hooks run only when the player is a ServerPlayer.
        Map<String, Active> buffs = BUFFS.remove(event.getPlayer().m_142081_());
        if (buffs != null && event.getPlayer() instanceof ServerPlayer player) {
            buffs.values().forEach(active -> end(active, player.m_20194_()));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears without calling end, so buffs still held at shutdown get no onRemove or
        // releaseServer.
        BUFFS.clear();
    }
}
