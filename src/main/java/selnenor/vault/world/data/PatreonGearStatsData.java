/*
 * Keeps one PatreonGearStats per player UUID as saved world data. Every level resolves to the
 * overworld's storage, so all dimensions share one map. Entries are saved and loaded under
 * UUID-string keys inside an "Entries" compound.
 */
package selnenor.vault.world.data;

import selnenor.vault.gear.stats.PatreonGearStats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class PatreonGearStatsData extends SavedData {
	private static final String DATA_NAME = "the_vault_PatreonGearStats";
	private static final String ENTRIES_KEY = "Entries";

	private final Map<UUID, PatreonGearStats> stats = new HashMap<>();

	public PatreonGearStatsData() {
	}

	private PatreonGearStatsData(CompoundTag tag) {
		// 10 = compound tag type
		if (tag.m_128425_(ENTRIES_KEY, 10)) {
			CompoundTag entriesTag = tag.m_128469_(ENTRIES_KEY);
			// Keys that do not parse as a UUID are dropped here, so they disappear from the file
			// on the next save.
			for (String key : entriesTag.m_128431_()) {
				try {
					UUID uuid = UUID.fromString(key);
					this.stats.put(uuid, PatreonGearStats.load(entriesTag.m_128469_(key)));
				} catch (IllegalArgumentException ignored) {
					// Invalid UUID key in save data; skip entry.
				}
			}
		}
	}

	/**
	 * This inserts an empty stats object the first time a UUID is seen, whereas get returns null
	 * for unknown players.
	 */
	public PatreonGearStats getOrCreate(UUID uuid) {
		return this.stats.computeIfAbsent(uuid, ignored -> new PatreonGearStats());
	}

	public PatreonGearStats get(UUID uuid) {
		return this.stats.get(uuid);
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		CompoundTag entriesTag = new CompoundTag();
		this.stats.forEach((uuid, data) -> entriesTag.m_128365_(uuid.toString(), data.save()));
		tag.m_128365_(ENTRIES_KEY, entriesTag);
		return tag;
	}

	public static PatreonGearStatsData get(ServerLevel world) {
		MinecraftServer server = world.m_142572_();
		ServerLevel overworld = server.m_129783_();
		DimensionDataStorage storage = overworld.m_8895_();
		// The load function is used when saved data exists under DATA_NAME, and the no-argument
		// constructor otherwise.
		return storage.m_164861_(PatreonGearStatsData::load, PatreonGearStatsData::new, DATA_NAME);
	}

	private static PatreonGearStatsData load(CompoundTag tag) {
		return new PatreonGearStatsData(tag);
	}
}
