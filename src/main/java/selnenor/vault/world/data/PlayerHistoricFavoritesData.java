/*
 * Stores, per player UUID, an insertion-ordered set of favourited vault UUIDs in saved data found
 * under DATA_NAME. toggleFavorite flips one vault's membership and calls m_77762_. getFavorites
 * returns a copy, while getPlayerMap exposes the live map. m_7176_ writes each player as a list of
 * UUID strings, and load rebuilds the sets in that same order.
 */
package selnenor.vault.world.data;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Each player's favourite vaults in their vault history, by vault id. Toggling adds or removes one.
 */
public class PlayerHistoricFavoritesData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerHistoricFavorites";
    private final Map<UUID, Set<UUID>> playerMap = new HashMap<>();

    public Map<UUID, Set<UUID>> getPlayerMap() {
        // Returns the live map, not a copy; edits made through it do not call m_77762_.
        return this.playerMap;
    }

    public void toggleFavorite(UUID playerId, UUID vaultId) {
        Set<UUID> favorites = this.playerMap.computeIfAbsent(playerId, id -> new LinkedHashSet<>());
        // remove returns false when the vault was absent, so the first call adds it and a second
        // call with the same id removes it again.
        if (!favorites.remove(vaultId)) {
            favorites.add(vaultId);
        }
        this.m_77762_();
    }

    /** A copy of the player's favourites (empty when none). */
    public Set<UUID> getFavorites(UUID playerId) {
        // A copy, so callers changing the result leave the stored set untouched; LinkedHashSet
        // keeps the order favourites were added in.
        return new LinkedHashSet<>(this.playerMap.getOrDefault(playerId, Set.of()));
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.playerMap.forEach((playerId, favorites) -> {
            ListTag list = new ListTag();
            favorites.forEach(vaultId -> list.add(StringTag.m_129297_(vaultId.toString())));
            tag.m_128365_(playerId.toString(), list);
        });
        return tag;
    }

    private static PlayerHistoricFavoritesData load(CompoundTag tag) {
        PlayerHistoricFavoritesData data = new PlayerHistoricFavoritesData();
        for (String key : tag.m_128431_()) {
            // Each entry is read back as a UUID string, matching the StringTag values m_7176_
            // writes.
            ListTag list = tag.m_128437_(key, 8);
            Set<UUID> favorites = new LinkedHashSet<>();
            for (int i = 0; i < list.size(); i++) {
                favorites.add(UUID.fromString(list.m_128778_(i)));
            }
            // A key or entry that is not a UUID string makes UUID.fromString throw and stops the
            // load.
            data.playerMap.put(UUID.fromString(key), favorites);
        }
        return data;
    }

    public static PlayerHistoricFavoritesData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static PlayerHistoricFavoritesData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerHistoricFavoritesData::load, PlayerHistoricFavoritesData::new, DATA_NAME);
    }
}
