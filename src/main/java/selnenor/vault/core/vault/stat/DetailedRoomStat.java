/*
 * Tracks discovered vault rooms by block position, each mapped to a DetailedRoomEntry whose
 * completed and failed flags are set later by position. Keys encode as three ints and values as
 * compounds. Callers record a room first; marking a position that was never recorded does nothing.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.adapter.vault.DirectAdapter;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class DetailedRoomStat extends DataMap<DetailedRoomStat, BlockPos, DetailedRoomEntry> {
	public DetailedRoomStat() {
		super(
			new HashMap<>(),
			new DirectAdapter<>(
				(pos, buf, ctx) -> {
					// A null key is written as three zeros, so it decodes as the position 0, 0, 0
					// rather than null.
					if (pos == null) {
						buf.writeInt(0);
						buf.writeInt(0);
						buf.writeInt(0);
					} else {
						buf.writeInt(pos.m_123341_());
						buf.writeInt(pos.m_123342_());
						buf.writeInt(pos.m_123343_());
					}
				},
				(buf, ctx) -> Optional.of(new BlockPos(buf.readInt(), buf.readInt(), buf.readInt()))
			),
			CompoundAdapter.of(DetailedRoomEntry::new)
		);
	}

	/**
	 * The first record for a position wins: a repeated call keeps the existing id and context and
	 * does not reset its flags.
	 */
	public void record(BlockPos key, ResourceLocation roomId, DiscoverVaultRoomEvent.Context context) {
		if (this.containsKey(key)) {
			return;
		}
		this.put(key, new DetailedRoomEntry(roomId, context));
	}

	public void markCompleted(BlockPos key) {
		DetailedRoomEntry entry = this.get(key);
		if (entry != null) {
			entry.set(DetailedRoomEntry.COMPLETED, true);
		}
	}

	public boolean isCompleted(BlockPos key) {
		DetailedRoomEntry entry = this.get(key);
		// has is checked before get, so an entry without the flag, or an unknown position, counts
		// as not completed.
		return entry != null && entry.has(DetailedRoomEntry.COMPLETED) && entry.get(DetailedRoomEntry.COMPLETED);
	}

	public Set<BlockPos> getCompletedPositions() {
		Set<BlockPos> completed = new HashSet<>();
		// Scans every entry, so cost grows with the number of recorded rooms; a new set is
		// returned each call, empty when nothing is completed.
		for (Map.Entry<BlockPos, DetailedRoomEntry> entry : this.entrySet()) {
			if (entry.getValue().has(DetailedRoomEntry.COMPLETED) && entry.getValue().get(DetailedRoomEntry.COMPLETED)) {
				completed.add(entry.getKey());
			}
		}
		return completed;
	}

	public void markFailed(BlockPos key) {
		DetailedRoomEntry entry = this.get(key);
		if (entry != null) {
			entry.set(DetailedRoomEntry.FAILED, true);
		}
	}

	public boolean isFailed(BlockPos key) {
		DetailedRoomEntry entry = this.get(key);
		return entry != null && entry.has(DetailedRoomEntry.FAILED) && entry.get(DetailedRoomEntry.FAILED);
	}

	public Set<BlockPos> getFailedPositions() {
		Set<BlockPos> failed = new HashSet<>();
		for (Map.Entry<BlockPos, DetailedRoomEntry> entry : this.entrySet()) {
			if (entry.getValue().has(DetailedRoomEntry.FAILED) && entry.getValue().get(DetailedRoomEntry.FAILED)) {
				failed.add(entry.getKey());
			}
		}
		return failed;
	}
}
