package selnenor.vault.world.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Base of the saved stores keeping a short history of each player's inventory: every snapshot is
 * stamped with the time it was taken (epoch seconds), the newest last, and only the latest
 * MAX_SNAPSHOTS per player are kept. Snapshots copy every item and leave the inventory as it is.
 */
public abstract class TimestampedInventorySnapshotData extends SavedData {
    protected static final int MAX_SNAPSHOTS = 10;
    protected final Map<UUID, List<Entry>> snapshots = new HashMap<>();

    public record Entry(long timestamp, InventorySnapshot snapshot) {
    }

    public void createSnapshot(Player player) {
        List<Entry> entries = this.snapshots.computeIfAbsent(player.m_142081_(), id -> new ArrayList<>());
        entries.add(new Entry(System.currentTimeMillis() / 1000L, new InventorySnapshot.Builder(player).createSnapshot()));
        while (entries.size() > MAX_SNAPSHOTS) {
            entries.remove(0);
        }
        this.m_77762_();
    }

    public List<Entry> getSnapshots(UUID playerId) {
        return this.snapshots.getOrDefault(playerId, List.of());
    }

    public void load(CompoundTag tag) {
        this.snapshots.clear();
        for (String key : tag.m_128431_()) {
            ListTag list = tag.m_128437_(key, 10);
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entryTag = list.m_128728_(i);
                InventorySnapshot snapshot = new InventorySnapshot();
                snapshot.deserializeNBT(entryTag.m_128469_("snapshot"));
                entries.add(new Entry(entryTag.m_128454_("timestamp"), snapshot));
            }
            this.snapshots.put(UUID.fromString(key), entries);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.snapshots.forEach((playerId, entries) -> {
            ListTag list = new ListTag();
            for (Entry entry : entries) {
                CompoundTag entryTag = new CompoundTag();
                entryTag.m_128356_("timestamp", entry.timestamp());
                entryTag.m_128365_("snapshot", entry.snapshot().serializeNBT());
                list.add(entryTag);
            }
            tag.m_128365_(playerId.toString(), list);
        });
        return tag;
    }
}
