/*
 * Holds every player's stash keyed by owner UUID, saves the non-empty ones through
 * BackedUpSavedData, and forwards every change a stash reports to registered listeners. Stashes
 * are created lazily by getStash with this object as their change sink, so each stashChanged call
 * marks the data dirty before notifying listeners. On load, each stash is read and then run
 * through three VaultStash migration steps.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.stash.PlayerStash;
import selnenor.vault.stash.VaultStash;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class VaultStashData extends BackedUpSavedData implements PlayerStash.ChangeSink {
    private static final String DATA_NAME = "the_vault_VaultStash";
    private static final String PLAYERS_KEY = "Players";

    /**
     * ConcurrentHashMap and CopyOnWriteArrayList let entries be added or removed while forEach or
     * the listener loop is iterating.
     */
    private final Map<UUID, PlayerStash> stashes = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static VaultStashData get(MinecraftServer server) {
        return getOrLoad(server, VaultStashData::load, VaultStashData::new, DATA_NAME);
    }

    public PlayerStash getStash(UUID ownerId) {
        // Creates and stores an empty stash on first access; getExistingStash looks one up without
        // creating it.
        return stashes.computeIfAbsent(ownerId, id -> new PlayerStash(id, this));
    }

    @Nullable
    public PlayerStash getExistingStash(UUID ownerId) {
        return stashes.get(ownerId);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void stashChanged(PlayerStash stash, PlayerStash.Change change, @Nullable String baseKey) {
        m_77762_();
        // Listeners are called in registration order over a snapshot, so a listener removed during
        // this loop may still receive this call.
        for (Listener listener : listeners) {
            listener.onStashChanged(stash, change, baseKey);
        }
    }

    @Override
    protected void onSaveFailed() {
        VaultMod.LOGGER.error("vault stash failed to save, tryin again next save");
    }

    @Override
    protected void onLoadedFromBackup() {
        VaultMod.LOGGER.warn("stash loaded from backup");
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        CompoundTag players = new CompoundTag();
        stashes.forEach((ownerId, stash) -> {
            // Empty stashes are not written, so after a reload getStash recreates them empty on
            // first access.
            if (!stash.isEmpty()) {
                players.m_128365_(ownerId.toString(), stash.toNbt());
            }
        });
        nbt.m_128365_(PLAYERS_KEY, players);
        return nbt;
    }

    private static VaultStashData load(CompoundTag nbt) {
        VaultStashData data = new VaultStashData();
        CompoundTag players = nbt.m_128469_(PLAYERS_KEY);
        for (String ownerKey : players.m_128431_()) {
            // A key that is not a UUID throws from UUID.fromString; each stash is stored in the
            // map before the migration steps run on it.
            UUID ownerId = UUID.fromString(ownerKey);
            PlayerStash stash = new PlayerStash(ownerId, data);
            stash.readNbt(players.m_128469_(ownerKey));
            data.stashes.put(ownerId, stash);
            VaultStash.migrateFacetedFoci(stash);
            VaultStash.moveLadderFormsToTheirBase(stash);
            VaultStash.breakDownStoredItems(stash);
        }
        return data;
    }

    public interface Listener {
        void onStashChanged(PlayerStash stash, PlayerStash.Change change, @Nullable String itemName);
    }
}
