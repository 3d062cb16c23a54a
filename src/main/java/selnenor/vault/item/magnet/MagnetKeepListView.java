/*
 * Builds a snapshot of a player's keep list and recently voided items on the server and carries it
 * to the client. of copies the stored ids and the voided log, write lays them into a buffer, and
 * read rebuilds the record. read rejects counts over 256 kept ids or 18 voided entries. Both of
 * and read store unmodifiable copies of the lists.
 */
package selnenor.vault.item.magnet;

import selnenor.vault.world.data.MagnetKeepListData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

// A picture of the keep list and the recently voided items, as sent across the network.
public record MagnetKeepListView(List<ResourceLocation> keptItemIds, List<MagnetKeepListView.VoidedEntry> recentlyVoided) {

    public static final MagnetKeepListView EMPTY = new MagnetKeepListView(List.of(), List.of());

    public record VoidedEntry(ResourceLocation itemId, long count) {
    }

    public static MagnetKeepListView of(ServerPlayer player) {
        List<ResourceLocation> keptItemIds = List.copyOf(MagnetKeepListData.get(player.f_8924_, player.m_142081_()).keptItemIds());

        List<VoidedEntry> recentlyVoided = new ArrayList<>();
        for (MagnetVoidedLog.VoidedItem voided : MagnetVoidedLog.recentlyVoidedNewestFirst(player)) {
            ResourceLocation itemId = voided.item().getRegistryName();
            // Voided items whose registry name is null are left out of the view.
            if (itemId != null) {
                recentlyVoided.add(new VoidedEntry(itemId, voided.count()));
            }
        }

        return new MagnetKeepListView(keptItemIds, List.copyOf(recentlyVoided));
    }

    // A set copy of the kept item ids, for membership tests.
    public Set<ResourceLocation> keptItemIdSet() {
        // Each call builds a new HashSet from the list.
        return new HashSet<>(keptItemIds);
    }

    public void write(FriendlyByteBuf buffer) {
        // The layout is a count followed by the ids, then a count followed by id and count pairs;
        // read takes them in exactly this order, so the two methods must change together.
        buffer.m_130130_(keptItemIds.size());
        keptItemIds.forEach(buffer::m_130085_);

        buffer.m_130130_(recentlyVoided.size());
        for (VoidedEntry entry : recentlyVoided) {
            buffer.m_130085_(entry.itemId());
            buffer.m_130103_(entry.count());
        }
    }

    public static MagnetKeepListView read(FriendlyByteBuf buffer) {
        // Claimed sizes are checked against their limits before anything is allocated.
        int keptCount = checkedSize(buffer.m_130242_(), 256);
        List<ResourceLocation> keptItemIds = new ArrayList<>(keptCount);
        for (int index = 0; index < keptCount; index++) {
            keptItemIds.add(buffer.m_130281_());
        }

        int voidedCount = checkedSize(buffer.m_130242_(), 18);
        List<VoidedEntry> recentlyVoided = new ArrayList<>(voidedCount);
        for (int index = 0; index < voidedCount; index++) {
            recentlyVoided.add(new VoidedEntry(buffer.m_130281_(), buffer.m_130258_()));
        }

        return new MagnetKeepListView(List.copyOf(keptItemIds), List.copyOf(recentlyVoided));
    }

    static int checkedSize(int size, int limit) {
        // Negative counts are refused as well; a claimed 300 kept ids against the limit of 256
        // throws before any id is read.
        if (size < 0 || size > limit) {
            throw new IllegalArgumentException("A magnet keep list message with " + size + " entries is over the limit of " + limit);
        }

        return size;
    }
}
