/*
 * Keeps per player a bounded, recency-ordered record of voided items with their total counts, plus
 * a running count not yet reported to the client. MagnetRubbish feeds it through recordVoided; at
 * the end of each server tick the unsent count and the last voided item are sent and the count
 * reset. Each player's log is guarded by synchronizing on it, while the map of logs is concurrent;
 * logs are dropped on logout and server stop.
 */
package selnenor.vault.item.magnet;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundMagnetRubbishMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Remembers, per player, which items the magnet voided recently, and tells the client how much
 * was voided since the last server tick.
 */
@Mod.EventBusSubscriber(modid = "the_vault")
public final class MagnetVoidedLog {

    /** Most distinct items remembered per player. */
    public static final int RECENTLY_VOIDED_LIMIT = 18;

    /**
     * Logs are created on first voiding and live until logout or server stop.
     */
    private static final Map<UUID, PlayerLog> LOGS = new ConcurrentHashMap<>();

    /** One voided item with its total voided count. */
    public record VoidedItem(Item item, long count) {}

    private static final class PlayerLog {
        /** Insertion-ordered, oldest first: re-voiding the same earns a new slot. */
        private final LinkedHashMap<Item, Long> recentlyVoided = new LinkedHashMap<>();
        /**
         * Counts items voided since the last message; onServerTick resets it to zero.
         */
        private int unsentCount;
        @Nullable
        private Item lastVoidedItem;
    }

    private MagnetVoidedLog() {}

    /**
     * Removing the item before putting it again moves it to the newest end. Voiding 5 dirt and
     * later 3 dirt leaves one entry with 8. With 18 distinct items logged, voiding a 19th evicts
     * the oldest; re-voiding a logged item keeps the size at 18 and evicts nothing.
     */
    static void recordVoided(ServerPlayer player, ItemStack drop) {
        PlayerLog log = LOGS.computeIfAbsent(player.m_142081_(), uuid -> new PlayerLog());

        Item item = drop.m_41720_();
        synchronized (log) {
            Long earlierCount = log.recentlyVoided.remove(item);
            log.recentlyVoided.put(item, (earlierCount == null ? 0 : earlierCount) + drop.m_41613_());
            if (log.recentlyVoided.size() > RECENTLY_VOIDED_LIMIT) {
                Iterator<Item> oldestFirst = log.recentlyVoided.keySet().iterator();
                oldestFirst.next();
                oldestFirst.remove();
            }

            log.unsentCount += drop.m_41613_();
            log.lastVoidedItem = item;
        }
    }

    /** The recently voided items of the player, newest first. */
    public static List<VoidedItem> recentlyVoidedNewestFirst(ServerPlayer player) {
        // A player who never had anything voided gets an empty immutable list.
        PlayerLog log = LOGS.get(player.m_142081_());
        if (log == null) {
            return List.of();
        }

        List<VoidedItem> newestFirst = new ArrayList<>();
        synchronized (log) {
            // Copied under the lock and reversed outside it, so the map's oldest-first order
            // becomes newest first without holding the lock longer.
            log.recentlyVoided.forEach((item, count) -> newestFirst.add(new VoidedItem(item, count)));
        }

        Collections.reverse(newestFirst);
        return newestFirst;
    }

    /** Sends each online player at most one message per tick for what was voided since the last. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || LOGS.isEmpty()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        for (Map.Entry<UUID, PlayerLog> entry : LOGS.entrySet()) {
            PlayerLog log = entry.getValue();

            int unsentCount;
            Item lastVoidedItem;
            synchronized (log) {
                unsentCount = log.unsentCount;
                lastVoidedItem = log.lastVoidedItem;
                // Snapshot and reset happen together under the lock, so items recorded after this
                // point go into the next tick's message.
                log.unsentCount = 0;
            }

            if (unsentCount <= 0 || lastVoidedItem == null) {
                continue;
            }

            // If the player is offline no message is sent, and the count, already reset, is lost.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) {
                // The message carries only the total count and one stack of the last voided item,
                // not each item.
                ModNetwork.sendTo(new ClientboundMagnetRubbishMessage(unsentCount,
                        new ItemStack(lastVoidedItem)), player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out discards the player's recently voided list as well as any unsent count.
        LOGS.remove(event.getPlayer().m_142081_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LOGS.clear();
    }
}
