/*
 * Keeps one built map snapshot per vault id and reuses it while the hash codes of the inputs stay
 * the same. Both getOrBuild overloads clear the vault's entry and return the empty snapshot when
 * there is nothing to draw; otherwise they reduce their inputs to two ints and pass compute a
 * builder that runs only on a miss. A vault without an ID is never cached and is rebuilt on every
 * call.
 */
package selnenor.vault.client.map;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.DetailedRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.vault.stat.DiscoveredTunnelStat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-vault cache of built map data, rebuilt only when the hashes of the discovered stats change.
 */
public final class VaultMapDataCache {
    /**
     * Shared static map keyed by vault id; entries stay until invalidate or clear removes them.
     */
    private static final Map<UUID, CacheEntry> CACHE = new HashMap<>();

    private VaultMapDataCache() {
    }

    /**
     * Cache entries from this overload store 0 as the tunnels hash.
     */
    public static VaultMapData getOrBuild(Vault vault, Map<BlockPos, ResourceLocation> rooms) {
        if (rooms == null || rooms.isEmpty()) {
            invalidate(vault);
            return VaultMapData.empty();
        }

        int roomsHash = rooms.hashCode();
        return compute(vault, roomsHash, 0, () -> VaultMapData.build(rooms));
    }

    public static VaultMapData getOrBuild(Vault vault,
                                          @Nullable DiscoveredRoomStat rooms,
                                          @Nullable DiscoveredTunnelStat tunnels) {
        return getOrBuild(vault, rooms, tunnels, null);
    }

    public static VaultMapData getOrBuild(Vault vault,
                                          @Nullable DiscoveredRoomStat rooms,
                                          @Nullable DiscoveredTunnelStat tunnels,
                                          @Nullable DetailedRoomStat detailedRooms) {
        // Only when both stats are missing or empty does the cache entry get dropped.
        if ((rooms == null || rooms.isEmpty()) && (tunnels == null || tunnels.isEmpty())) {
            invalidate(vault);
            return VaultMapData.empty();
        }

        int roomsHash = rooms != null ? rooms.hashCode() : 0;
        int tunnelsHash = tunnels != null ? tunnels.hashCode() : 0;
        int detailedHash = detailedRooms != null ? detailedRooms.hashCode() : 0;

        // Room and detailed-room hashes are summed into one key, so a change in either forces a
        // rebuild.
        return compute(vault, roomsHash + detailedHash, tunnelsHash, () -> {
            Map<BlockPos, ResourceLocation> combined = new HashMap<>();
            if (rooms != null) {
                combined.putAll(rooms);
            }
            // Tunnels are added after rooms, so on a shared position the tunnel id replaces the
            // room id.
            if (tunnels != null) {
                combined.putAll(tunnels);
            }

            Set<BlockPos> completedPositions = detailedRooms != null
                ? detailedRooms.getCompletedPositions()
                : Collections.emptySet();

            Set<BlockPos> failedPositions = detailedRooms != null
                ? detailedRooms.getFailedPositions()
                : Collections.emptySet();

            return VaultMapData.build(combined, completedPositions, failedPositions);
        });
    }

    /**
     * A hit needs both stored hashes to equal the new ones; on a miss the builder's result
     * replaces the old entry.
     */
    private static VaultMapData compute(Vault vault, int roomsHash, int tunnelsHash, Supplier<VaultMapData> builder) {
        UUID id = getVaultId(vault);
        // Without an id there is no key, so the data is built fresh and not stored.
        if (id == null) {
            return builder.get();
        }

        CacheEntry entry = CACHE.get(id);
        if (entry != null && entry.matches(roomsHash, tunnelsHash)) {
            return entry.data;
        }

        VaultMapData data = builder.get();
        CACHE.put(id, new CacheEntry(data, roomsHash, tunnelsHash));
        return data;
    }

    /**
     * Does nothing when the vault is null or has no ID.
     */
    public static void invalidate(Vault vault) {
        UUID id = getVaultId(vault);
        if (id != null) {
            CACHE.remove(id);
        }
    }

    public static void invalidate(UUID vaultId) {
        if (vaultId != null) {
            CACHE.remove(vaultId);
        }
    }

    public static void clear() {
        CACHE.clear();
    }

    @Nullable
    private static UUID getVaultId(Vault vault) {
        if (vault != null && vault.has(Vault.ID)) {
            return vault.get(Vault.ID);
        }
        return null;
    }

    /**
     * Stores the hashes the data was built from, so matches compares only these numbers, not the
     * map contents.
     */
    private record CacheEntry(VaultMapData data, int roomsHash, int tunnelsHash) {
        boolean matches(int roomsHash, int tunnelsHash) {
            return this.roomsHash == roomsHash && this.tunnelsHash == tunnelsHash;
        }
    }
}
