/*
 * Keeps a CompoundTag of pouch contents for each player as saved data and sends it to the owning
 * player over the mod network. Callers get the shared instance through get, read or edit a
 * player's tag through contentsOf, then call contentsChanged so that owner is queued. At the end
 * of each server tick, every queued owner who is online is sent their tag, and the queue is then
 * emptied. Players also receive their tag on login. m_7176_ and load convert the map to and from a
 * "players" tag whose keys are UUID strings.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundVaultPouchMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VaultPouchData extends SavedData {
    private static final String DATA_NAME = "the_vault_pouches";
    private static final String PLAYERS_KEY = "players";

    /**
     * contentsOf hands out the tag stored in this map, so a caller's edits change the saved state
     * directly.
     */
    private final Map<UUID, CompoundTag> contents = new HashMap<>();
    /**
     * Holds owners changed since the last tick-end send; syncChangedPouches empties it.
     */
    private final Set<UUID> changedSinceSync = new HashSet<>();

    public static VaultPouchData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(VaultPouchData::load, VaultPouchData::new, DATA_NAME);
    }

    public CompoundTag contentsOf(UUID ownerId) {
        // The first access stores a new empty tag, so even a plain read adds an entry.
        return contents.computeIfAbsent(ownerId, id -> new CompoundTag());
    }

    /**
     * Without this call, edits are neither queued for a tick-end send nor marked through m_77762_.
     */
    public void contentsChanged(UUID ownerId) {
        m_77762_();
        changedSinceSync.add(ownerId);
    }

    private void syncTo(ServerPlayer player) {
        ModNetwork.sendTo(new ClientboundVaultPouchMessage(contentsOf(player.m_142081_()).m_6426_()), player);
    }

    @SubscribeEvent
    public static void syncChangedPouches(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        VaultPouchData data = get(server);

        if (data.changedSinceSync.isEmpty()) return;

        for (UUID ownerId : data.changedSinceSync) {
            ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
            // Offline owners are skipped, but the clear below still drops them, so they get their
            // data only at their next login.
            if (owner == null) continue;

            data.syncTo(owner);
        }

        data.changedSinceSync.clear();
    }

    @SubscribeEvent
    public static void syncOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).syncTo(player);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        CompoundTag players = new CompoundTag();
        contents.forEach((ownerId, pouch) -> {
            // Entries for which m_128456_ returns true are not written.
            if (!pouch.m_128456_()) {
                players.m_128365_(ownerId.toString(), pouch.m_6426_());
            }
        });

        nbt.m_128365_(PLAYERS_KEY, players);

        return nbt;
    }

    private static VaultPouchData load(CompoundTag nbt) {
        VaultPouchData data = new VaultPouchData();

        CompoundTag players = nbt.m_128469_(PLAYERS_KEY);
        for (String ownerKey : players.m_128431_()) {
            // UUID.fromString throws IllegalArgumentException for a key that is not a valid UUID,
            // which stops the load.
            data.contents.put(UUID.fromString(ownerKey), players.m_128469_(ownerKey).m_6426_());
        }

        return data;
    }
}
