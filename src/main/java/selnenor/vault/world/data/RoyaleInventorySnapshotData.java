/*
 * Stores one inventory snapshot per player UUID in world saved data and gives it back once.
 * createSnapshot builds a snapshot with a filter that takes every stack and stores it;
 * restoreSnapshot takes it out of the map, clears the inventory and applies it. The get overloads
 * load or create the shared instance under DATA_NAME.
 */
package selnenor.vault.world.data;

import selnenor.vault.util.MiscUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class RoyaleInventorySnapshotData extends InventorySnapshotData {
    protected static final String DATA_NAME = "the_vault_RoyaleInventorySnapshots";

    /**
     * Every stack passes, so the snapshot covers the whole inventory.
     */
    @Override
    protected boolean shouldSnapshotItem(Player player, ItemStack itemStack) {
        // snapshot all items
        return true;
    }

    @Override
    protected InventorySnapshot.Builder makeSnapshotBuilder(Player player) {
        // The builder uses this class's own filter, so an override of shouldSnapshotItem changes
        // which stacks are taken.
        return new InventorySnapshot.Builder(player)
                .setStackFilter(this::shouldSnapshotItem)
                .removeSnapshotItems()
                .replaceExisting();
    }

    @Override
    public void createSnapshot(Player player) {
        // Keyed by the player's UUID; the built snapshot takes the place of any earlier one for
        // that player.
        this.snapshotData.put(player.m_142081_(), this.makeSnapshotBuilder(player).createSnapshot());
        this.m_77762_();
    }

    /**
     * Returns false when the player has no snapshot; otherwise returns what apply reports.
     */
    @Override
    public boolean restoreSnapshot(Player player) {
        // Removing before applying means a snapshot can be restored only once.
        InventorySnapshot snapshot = this.snapshotData.remove(player.m_142081_());

        if (snapshot != null) {
            // The inventory is emptied before the snapshot is applied.
            MiscUtils.clearPlayerInventory(player);
            this.m_77762_();
            return snapshot.apply(player);
        }

        return false;
    }

    /**
     * Used by get when a saved tag exists; the no-argument constructor is used otherwise.
     */
    private static RoyaleInventorySnapshotData create(CompoundTag tag) {
        RoyaleInventorySnapshotData data = new RoyaleInventorySnapshotData();
        data.load(tag);
        return data;
    }

    public static RoyaleInventorySnapshotData get(ServerLevel world) {
        return RoyaleInventorySnapshotData.get(world.m_142572_());
    }

    public static RoyaleInventorySnapshotData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                RoyaleInventorySnapshotData::create,
                RoyaleInventorySnapshotData::new,
                DATA_NAME
        );
    }
}
