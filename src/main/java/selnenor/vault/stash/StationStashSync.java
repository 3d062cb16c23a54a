package selnenor.vault.stash;

import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundStationStashStockMessage;
import selnenor.vault.world.data.VaultStashData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Live-syncs stash counts to players who have a stash station open.
 *
 * <p>A viewer sees their own stash and the unlocked stock of teammates sharing theirs. A viewer
 * is marked dirty whenever one of those stashes changes its counts or locks, and dirty viewers
 * are sent fresh counts at the end of the server tick.</p>
 */
@Mod.EventBusSubscriber
public final class StationStashSync implements VaultStashData.Listener {

    private static final StationStashSync LISTENER = new StationStashSync();

    private record Viewer(ServerPlayer player, Set<UUID> owners, AtomicBoolean dirty) {}

    private static final Map<UUID, Viewer> VIEWERS = new ConcurrentHashMap<>();

    private StationStashSync() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        StashCatalogue.get();
        // Viewers are marked dirty only through this listener, so it has to be registered before
        // anyone opens a station.
        VaultStashData.get(event.getServer()).addListener(LISTENER);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops viewers so no player object outlives the server.
        VIEWERS.clear();
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)
                || !(event.getContainer() instanceof StashStationMenu)
                || !VaultStash.worksIn(serverPlayer.f_19853_)) {
            return;
        }

        // The stashes whose changes this viewer must hear about: their own and those of sharing teammates.
        var owners = new HashSet<UUID>();
        owners.add(serverPlayer.m_142081_());
        StationStash.teammatesSharing(serverPlayer)
                .forEach(stash -> owners.add(stash.getOwnerId()));

        // Start dirty so the first counts go out on the next tick.
        VIEWERS.put(serverPlayer.m_142081_(), new Viewer(serverPlayer, owners, new AtomicBoolean(true)));
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // The cleared message goes only to players who were viewers.
        if (VIEWERS.remove(serverPlayer.m_142081_()) != null) {
            ModNetwork.sendTo(ClientboundStationStashStockMessage.cleared(), serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // No message on logout; the client is gone.
        VIEWERS.remove(event.getPlayer().m_142081_());
    }

    @Override
    public void onStashChanged(PlayerStash stash, PlayerStash.Change change, @Nullable String baseKey) {
        // Only count and lock changes affect what a station sees.
        if (change != PlayerStash.Change.COUNT && change != PlayerStash.Change.LOCK) {
            return;
        }

        // ConcurrentHashMap iteration does not throw if viewers are added or removed meanwhile.
        for (var viewer : VIEWERS.values()) {
            if (viewer.owners().contains(stash.getOwnerId())) {
                viewer.dirty().set(true);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || VIEWERS.isEmpty()) {
            return;
        }

        // Iterates a snapshot, because viewers are removed inside the loop.
        for (var viewer : List.copyOf(VIEWERS.values())) {
            // Dirty is cleared before the send, so a change made meanwhile marks the viewer again
            // for the next tick.
            if (!viewer.dirty().getAndSet(false)) {
                continue;
            }

            var serverPlayer = viewer.player();

            // Drop viewers who are gone or no longer at a stash station.
            if (serverPlayer.m_146910_()
                    || !(serverPlayer.f_36096_ instanceof StashStationMenu)) {
                // The two-argument remove deletes only this exact viewer. A newer entry for the
                // same player, put there on a reopen, stays.
                VIEWERS.remove(serverPlayer.m_142081_(), viewer);
                continue;
            }

            // Unlocked teammate counts, summed per material.
            var teamCounts = new HashMap<String, Long>();

            for (var otherStash : StationStash.teammatesSharing(serverPlayer)) {
                otherStash.countsCopy().forEach((baseKey, count) -> {
                    if (!otherStash.isLocked(baseKey)) {
                        teamCounts.merge(baseKey, count, Long::sum);
                    }
                });
            }

            // The counts go out together with the player's crate look.
            var serverStash = VaultStash.of(serverPlayer);
            // An unknown or unset last look falls back to the first model look.
            var crate = StashLooks.findOrDefault(StashLooks.Kind.MODEL, serverStash.getLastModelLook());

            // Own counts go out whole, locked materials included. Team counts exclude locked ones.
            ModNetwork.sendTo(new ClientboundStationStashStockMessage(
                    serverStash.countsCopy(), teamCounts, crate.id,
                    StashLooks.tintOf(crate)), serverPlayer);
        }
    }
}
