package selnenor.vault.world.data;

import selnenor.vault.config.EmblemConfig;
import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.looks.LooksKeys;
import selnenor.vault.network.message.ClientboundSeenMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Tracks, per player, which looks items (titles, emblems, trails, trinkets)
 * have been seen.
 *
 * <p>Items a player already owns are marked seen the first time that player
 * syncs, so only later unlocks count as unseen.
 *
 * @see ClientboundSeenMessage
 */
public class SeenData extends SavedData {

	private static final String DATA_NAME = "the_vault_LooksSeen";
	private static final String PLAYERS_KEY = "Players";
	/**
	 * Only markSeen is limited by this; seeding in syncOnLogin adds without a limit.
	 */
	private static final int MAX_KEYS_PER_PLAYER = 4096;
	private static final String TRINKET_KEY_PREFIX = "trinket:";
	/**
	 * A marker stored in the seen set itself, not a looks item. Its presence means trinkets were
	 * already seeded, and it is sent to the client with the rest.
	 */
	private static final String TRINKETS_BASELINE_KEY = "baseline:trinkets";

	/**
	 * Saved-data key for a trinket: its id with the {@code trinket:} prefix.
	 */
	public static String trinketKey(ResourceLocation trinketId) {
		// Example: an id "the_vault:ring" gives "trinket:the_vault:ring".
		return TRINKET_KEY_PREFIX + trinketId;
	}

	/** playerUUID -> set of seen item keys */
	private final Map<UUID, Set<String>> seenByPlayer = new HashMap<>();

	private SeenData() {
	}

	private SeenData(CompoundTag tag) {
		CompoundTag playersTag = tag.m_128469_(PLAYERS_KEY);

		for (String playerKey : playersTag.m_128431_()) {
			Set<String> keys = new HashSet<>();
			ListTag list = playersTag.m_128437_(playerKey, Tag.TAG_STRING);

			for (int i = 0; i < list.size(); i++) {
				keys.add(list.m_128778_(i));
			}

			this.seenByPlayer.put(UUID.fromString(playerKey), keys);
		}
	}

	/**
	 * On a player's login:
	 * <ul>
	 *     <li>First ever sync for this player: seed "seen" with everything they
	 *         currently own, so only future unlocks get flagged.</li>
	 *     <li>Once per player: seed trinkets from
	 *         {@link DiscoveredTrinketsData}.</li>
	 * </ul>
	 * The resulting seen-set is sent to the client.
	 */
	public void syncOnLogin(ServerPlayer player) {
		UUID playerId = player.m_142081_();
		boolean dirty = false;
		// Any existing entry counts as already seeded, even an empty one or one made by markSeen
		// before the first login.
		if (!this.seenByPlayer.containsKey(playerId)) {
			this.seenByPlayer.put(playerId, everythingUnlocked(player));
			dirty = true;
		}
		Set<String> seen = this.seenByPlayer.get(playerId);
		// Kept apart from the first-sync seeding, so players who already have an entry still get
		// their discovered trinkets marked once.
		if (seen.add(TRINKETS_BASELINE_KEY)) {
			DiscoveredTrinketsData.get(player.m_20194_()).getDiscoveredTrinkets(playerId)
					.forEach(trinketId -> seen.add(trinketKey(trinketId)));
			dirty = true;
		}
		if (dirty) {
			this.m_77762_();
		}
		// A copy is sent, so later changes to the live set don't touch the message.
		ModNetwork.sendTo(new ClientboundSeenMessage(Set.copyOf(seen)), player);
	}

	public void markSeen(UUID playerId, Collection<String> keys) {
		Set<String> seen = this.seenByPlayer.computeIfAbsent(playerId, id -> new HashSet<>());

		for (String key : keys) {
			// Checked before each add, so a set stops at exactly 4096 keys and the rest of the
			// batch is dropped.
			if (seen.size() >= MAX_KEYS_PER_PLAYER) {
				return;
			}

			// Only a key that is new marks a change; repeated keys do nothing.
			if (seen.add(key)) {
				this.m_77762_();
			}
		}
	}

	private static Set<String> everythingUnlocked(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		UUID playerId = player.m_142081_();
		Set<String> keys = new HashSet<>();

		DiscoveredTitlesData titlesData = DiscoveredTitlesData.get(server);
		titlesData.getDiscoveredTitles(playerId, PlayerTitlesConfig.Affix.PREFIX)
				.forEach(id -> keys.add(LooksKeys.prefix(id)));
		titlesData.getDiscoveredTitles(playerId, PlayerTitlesConfig.Affix.SUFFIX)
				.forEach(id -> keys.add(LooksKeys.suffix(id)));

		for (EmblemConfig emblem : DiscoveredEmblemsData.get(server).getDiscoveredEmblems(playerId)) {
			keys.add(LooksKeys.emblem(emblem));
		}

		DiscoveredTrailsData.get(server).getDiscoveredTrails(playerId).forEach(id -> keys.add(LooksKeys.trail(id)));
		// trinkets are seeded in syncOnLogin instead

		return keys;
	}

	@Override
	@Nonnull
	public CompoundTag m_7176_(@Nonnull CompoundTag tag) {
		CompoundTag playersTag = new CompoundTag();

		this.seenByPlayer.forEach((playerId, keys) -> {
			ListTag list = new ListTag();
			keys.forEach(key -> list.add(StringTag.m_129297_(key)));
			playersTag.m_128365_(playerId.toString(), list);
		});

		tag.m_128365_(PLAYERS_KEY, playersTag);
		return tag;
	}

	public static SeenData get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(SeenData::new, SeenData::new, DATA_NAME);
	}
}
