/*
 * Counts greed crystals crafted per player UUID in one server-wide saved-data store, reached
 * through either get overload. incrementCrystalsCrafted adds one and marks the store dirty. load
 * rebuilds the map from a Players compound keyed by UUID strings, and m_7176_ writes the same
 * shape back. Loading falls back to an older per-player key when the current one is absent, while
 * saving writes only the current key, so older data moves to the new key on the next save.
 */
package selnenor.vault.world.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class PlayerGreedCrystalData extends SavedData {
	protected static final String DATA_NAME = "the_vault_PlayerGreedCrystals";
	private static final String CRYSTALS_CRAFTED_KEY = "CrystalsCrafted";
	/**
	 * Read only on load, never written.
	 */
	private static final String LEGACY_CRYSTALS_CRAFTED_THIS_TIER_KEY = "CrystalsCraftedThisTier";

	private final Map<UUID, Integer> crystalsCraftedByPlayer = new HashMap<>();

	public int getCrystalsCrafted(UUID playerUuid) {
		// Players with no entry count as 0.
		return this.crystalsCraftedByPlayer.getOrDefault(playerUuid, 0);
	}

	public void incrementCrystalsCrafted(UUID playerUuid) {
		// Inserts 1 for a player with no entry, otherwise adds 1 to the stored count.
		this.crystalsCraftedByPlayer.merge(playerUuid, 1, Integer::sum);
		this.m_77762_();
	}

	public void load(CompoundTag nbt) {
		// Clearing first means a load replaces the counts rather than merging with them.
		this.crystalsCraftedByPlayer.clear();
		CompoundTag players = nbt.m_128469_("Players");

		for (String uuidString : players.m_128431_()) {
			CompoundTag tierData = players.m_128469_(uuidString);
			// If a player has neither key, the integer read returns 0.
			int crystalsCrafted = tierData.m_128441_(CRYSTALS_CRAFTED_KEY)
				? tierData.m_128451_(CRYSTALS_CRAFTED_KEY)
				: tierData.m_128451_(LEGACY_CRYSTALS_CRAFTED_THIS_TIER_KEY);
			// A key that is not a valid UUID string makes UUID.fromString throw and stops the
			// load.
			this.crystalsCraftedByPlayer.put(UUID.fromString(uuidString), crystalsCrafted);
		}
	}

	@Override
	public CompoundTag m_7176_(CompoundTag nbt) {
		CompoundTag players = new CompoundTag();
		this.crystalsCraftedByPlayer.forEach((uuid, crystalsCrafted) -> {
			CompoundTag tierData = new CompoundTag();
			tierData.m_128405_(CRYSTALS_CRAFTED_KEY, crystalsCrafted);
			players.m_128365_(uuid.toString(), tierData);
		});

		nbt.m_128365_("Players", players);
		return nbt;
	}

	public static PlayerGreedCrystalData get(ServerLevel level) {
		// Load through the overworld so all dimensions use one server-wide store.
		return get(level.m_142572_());
	}

	public static PlayerGreedCrystalData get(MinecraftServer server) {
		// Loading or creating through the overworld's data storage, under DATA_NAME, gives every
		// caller the same instance.
		return server.m_129783_().m_8895_().m_164861_(
			PlayerGreedCrystalData::create,
			PlayerGreedCrystalData::new,
			DATA_NAME
		);
	}

	/**
	 * Load factory for the storage lookup: builds an empty store, then fills it from the saved
	 * tag.
	 */
	private static PlayerGreedCrystalData create(CompoundTag tag) {
		PlayerGreedCrystalData data = new PlayerGreedCrystalData();
		data.load(tag);
		return data;
	}
}
