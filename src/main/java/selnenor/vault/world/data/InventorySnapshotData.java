/*
 * Keeps at most one inventory snapshot per player UUID, saved as one compound per player under the
 * UUID string. createSnapshot builds a snapshot with the builder from makeSnapshotBuilder, whose
 * filter is the subclass's shouldSnapshotItem. restoreSnapshot takes the snapshot out of the map
 * before applying it to the player.
 */
package selnenor.vault.world.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Base of the saved stores holding one inventory snapshot per player. Subclasses choose which
 * items go in (shouldSnapshotItem) and how the snapshot is taken (makeSnapshotBuilder).
 */
public abstract class InventorySnapshotData extends SavedData {
    protected final Map<UUID, InventorySnapshot> snapshotData = new HashMap<>();

    protected abstract boolean shouldSnapshotItem(Player player, ItemStack itemStack);

    protected InventorySnapshot.Builder makeSnapshotBuilder(Player player) {
        // Subclasses can override this to add builder options such as removeSnapshotItems or
        // replaceExisting; the filter set here keeps only the items shouldSnapshotItem accepts.
        return new InventorySnapshot.Builder(player).setStackFilter(this::shouldSnapshotItem);
    }

    public boolean hasSnapshot(Player player) {
        return this.snapshotData.containsKey(player.m_142081_());
    }

    public void createSnapshot(Player player) {
        // A second call replaces the player's earlier snapshot, which is then lost.
        this.snapshotData.put(player.m_142081_(), this.makeSnapshotBuilder(player).createSnapshot());
        this.m_77762_();
    }

    /** Gives the player's snapshot back once; false when there is none. */
    public boolean restoreSnapshot(Player player) {
        // The snapshot is removed before it is applied, so it is used up even when apply gives
        // nothing back, for example when every stored stack is empty.
        InventorySnapshot snapshot = this.snapshotData.remove(player.m_142081_());
        if (snapshot == null) {
            return false;
        }

        this.m_77762_();
        return snapshot.apply(player);
    }

    public void load(CompoundTag tag) {
        this.snapshotData.clear();
        // Every top-level key has to be a UUID string as m_7176_ writes them, or UUID.fromString
        // throws; the map is cleared first, so loading replaces the contents instead of merging.
        for (String key : tag.m_128431_()) {
            InventorySnapshot snapshot = new InventorySnapshot();
            snapshot.deserializeNBT(tag.m_128469_(key));
            this.snapshotData.put(UUID.fromString(key), snapshot);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.snapshotData.forEach((playerId, snapshot) -> tag.m_128365_(playerId.toString(), snapshot.serializeNBT()));
        return tag;
    }
}
