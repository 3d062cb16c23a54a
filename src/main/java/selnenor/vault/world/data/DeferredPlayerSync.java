/*
 * Batches per-player syncs. queue records a player UUID under a Synced data object. At the end of
 * each server tick, every queued player who is online gets one syncTo call for that data, and then
 * all queues are cleared. Queuing the same player twice in a tick still gives one sync, because
 * each set holds a UUID once. Offline players are dropped rather than carried to the next tick.
 */
package selnenor.vault.world.data;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Coalesces per-player data syncs into at most one sync per changed player, per data
 * object, per server tick.
 *
 * <p>Callers queue the player via {@link #queue}; the queued players that are online
 * are synced once at the end of the server tick.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DeferredPlayerSync {

    /** A per-player data object that knows how to sync itself to one player. */
    public interface Synced {

        void syncTo(ServerPlayer player);
    }

    /** Per-data sets of players waiting for a sync. */
    private static final Map<Synced, Set<UUID>> CHANGED_PLAYERS_BY_DATA =
        Collections.synchronizedMap(new IdentityHashMap<>());

    private DeferredPlayerSync() {
    }

    /** Marks {@code player}'s copy of {@code data} as needing a sync at the end of the tick. */
    public static void queue(Synced data, UUID player) {
        // The set for a data object is created the first time that object is queued.
        CHANGED_PLAYERS_BY_DATA.computeIfAbsent(data, unused -> ConcurrentHashMap.newKeySet())
            .add(player);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase flushes, so changes queued during the tick are synced once after it.
        if (event.phase != TickEvent.Phase.END) return;
        if (CHANGED_PLAYERS_BY_DATA.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        try {
            // Returning here still runs the finally block, so the queue is cleared even with no
            // server.
            if (server == null) return;

            CHANGED_PLAYERS_BY_DATA.forEach((data, players) -> {
                for (UUID id : players) {
                    ServerPlayer player = server.m_6846_().m_11259_(id);
                    if (player != null) {
                        data.syncTo(player);
                    }
                }
            });
        } finally {
            // Drop the dedup state even if a sync throws, so it can't accumulate or
            // re-fire next tick.
            CHANGED_PLAYERS_BY_DATA.clear();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops pending entries so nothing queued before a stop is flushed on a later server.
        CHANGED_PLAYERS_BY_DATA.clear();
    }
}
