/*
 * Tracks, on the client, how much vault XP the local player has earned from each source, and shows
 * short-lived notifications when a source's count rises. While the player is in an active vault
 * that has per-player stats, tick runs an update every few client ticks. Each update sums
 * per-source XP into a breakdown, builds a snapshot of counts, and compares it with the previous
 * snapshot in handleDeltas to queue notifications. The first update after a reset or a vault
 * change only stores a baseline, so stats already present never raise notifications.
 */
package selnenor.vault.client.data;

import com.google.common.collect.ImmutableList;

import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.BarrelStats;
import selnenor.vault.core.vault.stat.ChestStat;
import selnenor.vault.core.vault.stat.LiveStatSummary;
import selnenor.vault.core.vault.stat.MinedBlocksStat;
import selnenor.vault.core.vault.stat.MobsStat;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.greed.GreedNodeHelper;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.VaultRarity;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.event.TickEvent;

/**
 * Tracks player vault experience sources to show which actions contributed to XP gain during a vault session.
 */
public class ClientVaultXpTracker {
	/**
	 * A notification is removed once its age passes this value. getAlpha divides by a literal
	 * 60.0F rather than this constant, so the fade only spans the full lifetime while the two
	 * agree.
	 */
	private static final int NOTIFICATION_LIFETIME_TICKS = 60;
	/**
	 * When a new notification would exceed this cap, the oldest one at index 0 is dropped.
	 */
	private static final int MAX_NOTIFICATIONS = 5;
	/**
	 * Updates are batched, so a single notification can cover several openings or kills made
	 * within the same five ticks. That is why its count can exceed 1.
	 */
	private static final int UPDATE_INTERVAL_TICKS = 5;

	/**
	 * Created eagerly, so the constructor's tick listener is registered as soon as the class is
	 * initialised.
	 */
	private static final ClientVaultXpTracker INSTANCE = new ClientVaultXpTracker();

	/**
	 * Vault whose counts are held in snapshot. A different id clears the baseline and
	 * notifications.
	 */
	private UUID trackedVaultId;
	/**
	 * Counts from the previous update. Null means the next update only records a baseline.
	 */
	private XpSnapshot snapshot;
	private VaultXpBreakdown breakdown = VaultXpBreakdown.empty();
	/**
	 * Kept in insertion order, oldest first.
	 */
	private final List<XpNotification> notifications = new ArrayList<>();
	/**
	 * Ticks since the last update. Zeroed on a vault change, but not by reset.
	 */
	private int tickCounter = 0;

	// Reusable collections to avoid allocation every tick
	private final Map<ChestKey, Integer> reusableChestCounts = new HashMap<>();
	private final Map<ChestKey, Integer> reusableBarrelCounts = new HashMap<>();
	private final Object2IntOpenHashMap<ResourceLocation> reusableOreCounts = new Object2IntOpenHashMap<>();
	private final Object2IntOpenHashMap<ResourceLocation> reusableMobKills = new Object2IntOpenHashMap<>();

	private ClientVaultXpTracker() {
		// Runs at the end of each client tick.
		ClientEvents.CLIENT_TICK.at(TickEvent.Phase.END).register(this, event -> this.tick());
	}

	/**
	 * Greed's XP bonus is additive on top of 1, so with no player the factor becomes 1 + 0 = 1.
	 */
	public static float getGreedXpBonus() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		return player == null ? 0.0F : GreedNodeHelper.getXpGainMultiplier(player);
	}

	public static ClientVaultXpTracker getInstance() {
		return INSTANCE;
	}

	public VaultXpBreakdown getBreakdown() {
		return this.breakdown;
	}

	/**
	 * Returns a snapshot copy, so callers can't alter the list that tick prunes.
	 */
	public List<XpNotification> getNotifications() {
		return List.copyOf(this.notifications);
	}

	private void tick() {
		Minecraft minecraft = Minecraft.m_91087_();
		// Notifications age before the pause check, so they keep fading and expiring while the
		// game is paused.
		this.tickNotifications();

		// While paused, the counter does not advance and all state is kept.
		if (minecraft.m_91104_()) {
			return;
		}

		// Every early exit below calls reset. Leaving a vault therefore wipes the breakdown and
		// notifications on the very next tick.
		if (minecraft.f_91074_ == null) {
			this.reset();
			return;
		}

		Optional<Vault> vaultOpt = ClientVaults.getActive();
		if (vaultOpt.isEmpty() || !vaultOpt.get().has(Vault.STATS)) {
			this.reset();
			return;
		}

		Vault vault = vaultOpt.get();
		StatsCollector statsCollector = vault.get(Vault.STATS);
		if (statsCollector == null) {
			this.reset();
			return;
		}

		// Without a stats entry for the local player there is nothing to break down.
		StatCollector playerStats = statsCollector.get(minecraft.f_91074_.m_142081_());
		if (playerStats == null) {
			this.reset();
			return;
		}

		UUID vaultId = vault.get(Vault.ID);

		// After reset, trackedVaultId is null, so returning to any vault always takes this branch
		// and starts a fresh baseline.
		if (!vaultId.equals(this.trackedVaultId)) {
			this.trackedVaultId = vaultId;
			this.snapshot = null;
			this.notifications.clear();
			this.tickCounter = 0;
		}

		// Only do expensive calculations every few ticks
		if (++this.tickCounter >= UPDATE_INTERVAL_TICKS) {
			this.tickCounter = 0;
			this.updateBreakdown(vault, playerStats);
		}
	}

	/**
	 * Recomputes the totals on every update, but only diffs against the previous snapshot once one
	 * exists. The breakdown and snapshot are always replaced together.
	 */
	private void updateBreakdown(Vault vault, StatCollector statCollector) {
		float greedBonus = getGreedXpBonus();
		// Example: a stored multiplier of 1.2 and a greed bonus of 0.25 give 1.2 × 1.25 = 1.5.
		float bonusMultiplier = statCollector.get(StatCollector.BONUS_EXP_MULTIPLIER) * (1.0F + greedBonus);
		// When live stats exist, chest and mob counts come from them. Otherwise they are counted
		// from the raw stat lists.
		LiveStatSummary liveStats = statCollector.getOptional(StatCollector.LIVE_STATS).orElse(null);

		float chestBase = this.computeChestXp(statCollector, liveStats);
		float oreBase = this.computeOreXp(statCollector);
		float mobBase = this.computeMobXp(statCollector);
		float statsBase = ModConfigs.VAULT_STATS.getStatsExperience(statCollector);
		// The three named sources are subtracted from the configured stats total, clamped at zero.
		// Example: 500 − 200 − 150 − 100 gives 50 of other.
		float otherStatsBase = Math.max(0.0F, statsBase - chestBase - oreBase - mobBase);
		// The flat bonus is clamped at zero and is never scaled by bonusMultiplier.
		float bonusExp = statCollector.has(StatCollector.BONUS_EXP)
				? Math.max(0.0F, statCollector.get(StatCollector.BONUS_EXP))
				: 0.0F;

		float chestXp = chestBase * bonusMultiplier;
		float oreXp = oreBase * bonusMultiplier;
		float mobXp = mobBase * bonusMultiplier;
		// Only other carries the unscaled bonus. Example: other base 50, multiplier 1.5 and bonus
		// 10 give 85.
		float otherXp = (otherStatsBase * bonusMultiplier) + bonusExp;

		VaultXpBreakdown currentBreakdown = new VaultXpBreakdown(
				chestXp + oreXp + mobXp + otherXp,
				chestXp,
				oreXp,
				mobXp,
				otherXp
		);

		XpSnapshot currentSnapshot = this.buildSnapshot(statCollector, liveStats, bonusExp);

		// Baseline pass: store the counts without diffing, so existing progress is not announced.
		if (this.snapshot == null) {
			this.snapshot = currentSnapshot;
			this.breakdown = currentBreakdown;
			return;
		}

		// handleDeltas reads this.snapshot as the previous state, so it must run before the
		// overwrite below.
		this.handleDeltas(bonusMultiplier, currentSnapshot);
		this.snapshot = currentSnapshot;
		this.breakdown = currentBreakdown;
	}

	/**
	 * Gathers per-key counts into the reusable maps, then copies them into a new snapshot. The
	 * next clear cannot then alter a stored snapshot.
	 */
	private XpSnapshot buildSnapshot(StatCollector statCollector, LiveStatSummary liveStats, float bonusExp) {
		// Clear and reuse existing collections to avoid allocations
		this.reusableChestCounts.clear();
		this.reusableBarrelCounts.clear();
		this.reusableOreCounts.clear();
		this.reusableMobKills.clear();

		if (liveStats != null) {
			// The flag selects chests (false) or barrels (true). Zero counts are skipped, which
			// matches getOrDefault(key, 0) in handleDeltas.
			liveStats.forEachChestCount(false, (type, rarity, count) -> {
				if (count > 0) {
					this.reusableChestCounts.put(new ChestKey(type, rarity), count);
				}
			});
			liveStats.forEachChestCount(true, (type, rarity, count) -> {
				if (count > 0) {
					this.reusableBarrelCounts.put(new ChestKey(type, rarity), count);
				}
			});
		} else {
			if (statCollector.has(StatCollector.CHESTS)) {
				for (ChestStat chestStat : statCollector.get(StatCollector.CHESTS)) {
					// Same filter as computeChestXp, so notifications and the breakdown count the
					// same chests.
					if (chestStat.has(ChestStat.TRAPPED) || !chestStat.has(ChestStat.RARITY)) {
						continue;
					}

					ChestKey key = new ChestKey(
							chestStat.get(ChestStat.TYPE),
							chestStat.get(ChestStat.RARITY)
					);
					// Each stat entry is one opening, so two entries with the same type and rarity
					// yield a count of 2.
					this.reusableChestCounts.merge(key, 1, Integer::sum);
				}
			}

			if (statCollector.has(StatCollector.BARRELS)) {
				for (BarrelStats barrelStats : statCollector.get(StatCollector.BARRELS)) {
					if (!barrelStats.has(BarrelStats.RARITY)) {
						continue;
					}

					ChestKey key = new ChestKey(
							barrelStats.get(BarrelStats.TYPE),
							barrelStats.get(BarrelStats.RARITY)
					);
					this.reusableBarrelCounts.merge(key, 1, Integer::sum);
				}
			}
		}

		// Coin piles and treasure sand are kept out of the ore counts and are announced under
		// OTHER instead. computeOreXp skips them too.
		int coinPilesMined = 0;
		int treasureSandMined = 0;

		if (statCollector.has(StatCollector.MINED_BLOCKS)) {
			MinedBlocksStat minedBlocks = statCollector.get(StatCollector.MINED_BLOCKS);
			for (var entry : minedBlocks.entrySet()) {
				ResourceLocation id = entry.getKey();
				String path = id.m_135815_();
				int count = entry.getValue().get(MinedBlocksStat.Entry.COUNT);

				// Matching is on the path alone, so any namespace counts. The XP lookup in
				// handleDeltas uses the the_vault namespace.
				if ("coin_pile".equals(path)) {
					coinPilesMined = count;
				} else if ("treasure_sand".equals(path)) {
					treasureSandMined = count;
				} else {
					this.reusableOreCounts.put(id, count);
				}
			}
		}

		if (liveStats != null) {
			liveStats.forEachMobKill((id, count) -> {
				if (count > 0) {
					this.reusableMobKills.put(id, count);
				}
			});
		} else {
			// Fallback when there are no live stats: only entries that record KILLED are counted.
			statCollector.ifPresent(StatCollector.MOBS, mobsStat -> {
				for (var entry : mobsStat.entrySet()) {
					MobsStat.Entry mobEntry = entry.getValue();
					if (mobEntry != null && mobEntry.has(MobsStat.Entry.KILLED)) {
						this.reusableMobKills.put(entry.getKey(), mobEntry.get(MobsStat.Entry.KILLED));
					}
				}
			});
		}

		int treasureRoomsOpened = statCollector.getTreasureRoomsOpened();

		// Create new maps since snapshot needs to be stored
		return new XpSnapshot(
				new HashMap<>(this.reusableChestCounts),
				new HashMap<>(this.reusableBarrelCounts),
				new Object2IntOpenHashMap<>(this.reusableOreCounts),
				new Object2IntOpenHashMap<>(this.reusableMobKills),
				treasureRoomsOpened,
				bonusExp,
				coinPilesMined,
				treasureSandMined
		);
	}

	/**
	 * For each snapshot key, delta = current − previous, with missing previous keys treated as 0.
	 * Only positive deltas notify, so decreases and vanished keys are ignored.
	 */
	private void handleDeltas(float bonusMultiplier, XpSnapshot currentSnapshot) {
		Map<VaultChestType, Map<VaultRarity, Float>> chestXpConfig = ModConfigs.VAULT_STATS.getChests();
		Map<VaultChestType, Map<VaultRarity, Float>> barrelXpConfig = ModConfigs.VAULT_STATS.getBarrels();
		Map<ResourceLocation, Float> oreXpConfig = ModConfigs.VAULT_STATS.getBlocksMined();
		Map<ResourceLocation, Float> mobXpConfig = ModConfigs.VAULT_STATS.getMobsKilled();
		float treasureRoomXp = ModConfigs.VAULT_STATS.getTreasureRoomsOpened();
		// ResourceLocation.parse("default") resolves to the minecraft namespace. That entry is the
		// fallback value for unlisted ores and mobs.
		float defaultOreXp = oreXpConfig.getOrDefault(ResourceLocation.parse("default"), 0.0F);
		float defaultMobXp = mobXpConfig.getOrDefault(ResourceLocation.parse("default"), 0.0F);

		// Process chest changes
		for (var entry : currentSnapshot.chestCounts().entrySet()) {
			ChestKey key = entry.getKey();
			int currentCount = entry.getValue();
			int previousCount = this.snapshot.chestCounts().getOrDefault(key, 0);
			int delta = currentCount - previousCount;

			// Example: previous 1, current 3 gives a delta of 2.
			if (delta > 0) {
				float xpPerChest = chestXpConfig
						.getOrDefault(key.type(), Map.of())
						.getOrDefault(key.rarity(), 0.0F);
				// Example: 10 XP per chest × delta 2 × multiplier 1.5 = 30.
				float totalXp = xpPerChest * delta * bonusMultiplier;
				String sourceName = this.formatChestName(key.rarity(), key.type(), false);
				this.addNotification(XpType.CHESTS, sourceName, totalXp, delta);
			}
		}

		// Process barrel changes
		for (var entry : currentSnapshot.barrelCounts().entrySet()) {
			ChestKey key = entry.getKey();
			int currentCount = entry.getValue();
			int previousCount = this.snapshot.barrelCounts().getOrDefault(key, 0);
			int delta = currentCount - previousCount;

			if (delta > 0) {
				float xpPerBarrel = barrelXpConfig
						.getOrDefault(key.type(), Map.of())
						.getOrDefault(key.rarity(), 0.0F);
				float totalXp = xpPerBarrel * delta * bonusMultiplier;
				String sourceName = this.formatChestName(key.rarity(), key.type(), true);
				// Barrels share the CHESTS type and colour. Only the name says Barrel.
				this.addNotification(XpType.CHESTS, sourceName, totalXp, delta);
			}
		}

		// Process ore changes
		for (var entry : currentSnapshot.oreCounts().object2IntEntrySet()) {
			ResourceLocation id = entry.getKey();
			int currentCount = entry.getIntValue();
			int previousCount = this.snapshot.oreCounts().getOrDefault(id, 0);
			int delta = currentCount - previousCount;

			if (delta > 0) {
				float xpPerOre = oreXpConfig.getOrDefault(id, defaultOreXp);
				float totalXp = xpPerOre * delta * bonusMultiplier;
				String sourceName = this.formatOreName(id);
				this.addNotification(XpType.ORES, sourceName, totalXp, delta);
			}
		}

		// Process mob kill changes
		for (var entry : currentSnapshot.mobKills().object2IntEntrySet()) {
			ResourceLocation id = entry.getKey();
			int currentCount = entry.getIntValue();
			int previousCount = this.snapshot.mobKills().getOrDefault(id, 0);
			int delta = currentCount - previousCount;

			if (delta > 0) {
				float xpPerKill = mobXpConfig.getOrDefault(id, defaultMobXp);
				float totalXp = xpPerKill * delta * bonusMultiplier;
				String sourceName = this.formatMobName(id);
				this.addNotification(XpType.MOBS, sourceName, totalXp, delta);
			}
		}

		// Process treasure room changes
		int treasureRoomDelta = currentSnapshot.treasureRoomsOpened() - this.snapshot.treasureRoomsOpened();
		// Uses the single configured treasure-room value, scaled like the other sources.
		if (treasureRoomDelta > 0) {
			float totalXp = treasureRoomXp * treasureRoomDelta * bonusMultiplier;
			this.addNotification(XpType.OTHER, "Treasure Door", totalXp, treasureRoomDelta);
		}

		// Process coin pile changes
		int coinPileDelta = currentSnapshot.coinPilesMined() - this.snapshot.coinPilesMined();
		if (coinPileDelta > 0) {
			// Looked up with the the_vault namespace. When absent, it falls back to the default
			// ore value.
			float xpPerCoinPile = oreXpConfig.getOrDefault(ResourceLocation.parse("the_vault:coin_pile"), defaultOreXp);
			float totalXp = xpPerCoinPile * coinPileDelta * bonusMultiplier;
			this.addNotification(XpType.OTHER, "Coin Pile", totalXp, coinPileDelta);
		}

		// Process treasure sand changes
		int treasureSandDelta = currentSnapshot.treasureSandMined() - this.snapshot.treasureSandMined();
		if (treasureSandDelta > 0) {
			float xpPerTreasureSand = oreXpConfig.getOrDefault(ResourceLocation.parse("the_vault:treasure_sand"), defaultOreXp);
			float totalXp = xpPerTreasureSand * treasureSandDelta * bonusMultiplier;
			this.addNotification(XpType.OTHER, "Treasure Sand", totalXp, treasureSandDelta);
		}

		// Process bonus experience changes
		float bonusDelta = currentSnapshot.bonusExp() - this.snapshot.bonusExp();
		// The bonus is announced unscaled as one event with count 1, whatever its size.
		if (bonusDelta > 0.0F) {
			this.addNotification(XpType.OTHER, "Bonus", bonusDelta, 1);
		}
	}

	private String formatChestName(VaultRarity rarity, VaultChestType type, boolean isBarrel) {
		// The enum name is lowercased, and only its first letter is raised. Underscores are kept
		// here, unlike in the ore and mob names.
		String rarityName = capitalize(rarity.name().toLowerCase(Locale.ROOT));
		String typeName = type.getName();
		String containerType = isBarrel ? "Barrel" : "Chest";
		return rarityName + " " + typeName + " " + containerType;
	}

	private String formatOreName(ResourceLocation id) {
		String path = id.m_135815_();
		// Example: "iron_ore" becomes "iron", which becomes "Iron Ore".
		if (path.endsWith("_ore")) {
			path = path.substring(0, path.length() - 4);
			return capitalize(path.replace("_", " ")) + " Ore";
		}
		// Example: "ancient_debris" becomes "Ancient Debris".
		return capitalize(path.replace("_", " "));
	}

	private String formatMobName(ResourceLocation id) {
		String path = id.m_135815_();
		return capitalize(path.replace("_", " "));
	}

	/**
	 * Upper-cases the first character after any whitespace and lower-cases the rest. Example:
	 * "hELLO wORLD" becomes "Hello World". Null or empty input is returned unchanged.
	 */
	private String capitalize(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		StringBuilder result = new StringBuilder();
		boolean capitalizeNext = true;
		for (char c : str.toCharArray()) {
			if (Character.isWhitespace(c)) {
				capitalizeNext = true;
				result.append(c);
			} else if (capitalizeNext) {
				result.append(Character.toUpperCase(c));
				capitalizeNext = false;
			} else {
				result.append(Character.toLowerCase(c));
			}
		}
		return result.toString();
	}

	/**
	 * Returns unscaled chest plus barrel XP. The live path multiplies config values by counts; the
	 * fallback adds one config value per stat entry.
	 */
	private float computeChestXp(StatCollector statCollector, LiveStatSummary liveStats) {
		float xp = 0.0F;
		Map<VaultChestType, Map<VaultRarity, Float>> chestXp = ModConfigs.VAULT_STATS.getChests();
		Map<VaultChestType, Map<VaultRarity, Float>> barrelXp = ModConfigs.VAULT_STATS.getBarrels();

		if (liveStats != null) {
			// Every type and rarity pair is visited. Pairs missing from the config add 0.
			for (VaultChestType type : VaultChestType.values()) {
				for (VaultRarity rarity : VaultRarity.values()) {
					xp += chestXp.getOrDefault(type, Map.of()).getOrDefault(rarity, 0.0F) * liveStats.getChestCount(type, rarity);
					xp += barrelXp.getOrDefault(type, Map.of()).getOrDefault(rarity, 0.0F) * liveStats.getBarrelCount(type, rarity);
				}
			}
			return xp;
		}

		if (statCollector.has(StatCollector.CHESTS)) {
			for (ChestStat chestStat : statCollector.get(StatCollector.CHESTS)) {
				if (chestStat.has(ChestStat.TRAPPED) || !chestStat.has(ChestStat.RARITY)) {
					continue;
				}

				Map<VaultRarity, Float> rarityMap = chestXp.getOrDefault(chestStat.get(ChestStat.TYPE), Map.of());
				xp += rarityMap.getOrDefault(chestStat.get(ChestStat.RARITY), 0.0F);
			}
		}

		if (statCollector.has(StatCollector.BARRELS)) {
			for (BarrelStats barrelStats : statCollector.get(StatCollector.BARRELS)) {
				if (!barrelStats.has(BarrelStats.RARITY)) {
					continue;
				}

				Map<VaultRarity, Float> rarityMap = barrelXp.getOrDefault(barrelStats.get(BarrelStats.TYPE), Map.of());
				xp += rarityMap.getOrDefault(barrelStats.get(BarrelStats.RARITY), 0.0F);
			}
		}

		return xp;
	}

	/**
	 * Returns unscaled XP for mined blocks other than coin piles and treasure sand. Unlisted ids
	 * use the default value.
	 */
	private float computeOreXp(StatCollector statCollector) {
		float xp = 0.0F;
		Map<ResourceLocation, Float> minedValues = ModConfigs.VAULT_STATS.getBlocksMined();
		float defaultValue = minedValues.getOrDefault(ResourceLocation.parse("default"), 0.0F);

		if (!statCollector.has(StatCollector.MINED_BLOCKS)) {
			return 0.0F;
		}

		// Counts come from getMinedBlocks, but the has(MINED_BLOCKS) guard above decides whether
		// any ore XP is counted at all.
		Object2IntMap<ResourceLocation> minedBlocks = statCollector.getMinedBlocks();
		for (Object2IntMap.Entry<ResourceLocation> entry : minedBlocks.object2IntEntrySet()) {
			ResourceLocation id = entry.getKey();
			String path = id.m_135815_();

			if ("coin_pile".equals(path) || "treasure_sand".equals(path)) {
				continue;
			}

			float perBlockXp = minedValues.getOrDefault(id, defaultValue);
			xp += perBlockXp * entry.getIntValue();
		}

		return xp;
	}

	/**
	 * Returns unscaled kill XP plus champion kill experience. There is no presence check before
	 * getEntitiesKilled.
	 */
	private float computeMobXp(StatCollector statCollector) {
		float xp = 0.0F;
		Map<ResourceLocation, Float> mobValues = ModConfigs.VAULT_STATS.getMobsKilled();
		float defaultValue = mobValues.getOrDefault(ResourceLocation.parse("default"), 0.0F);
		Object2IntMap<ResourceLocation> killed = statCollector.getEntitiesKilled();
		for (Object2IntMap.Entry<ResourceLocation> entry : killed.object2IntEntrySet()) {
			float perKillXp = mobValues.getOrDefault(entry.getKey(), defaultValue);
			xp += perKillXp * entry.getIntValue();
		}

		return xp + ModConfigs.VAULT_STATS.getChampionKillExperience(statCollector);
	}

	private void tickNotifications() {
		// Every notification ages by one on each call. With a lifetime of 60, one is dropped on
		// the call that brings it to 61.
		this.notifications.removeIf(notification -> notification.tickAndGetAge() > NOTIFICATION_LIFETIME_TICKS);
	}

	private void addNotification(XpType type, String sourceName, float amount, int count) {
		// With the option off, new notifications are dropped, but existing ones still age out.
		if (!ModOptions.VAULT_XP_TRACKER_NOTIFICATIONS.getValue()) {
			return;
		}
		// Sources worth zero, such as unconfigured ids with a zero default, raise nothing.
		if (amount <= 0.0F) {
			return;
		}
		this.notifications.add(new XpNotification(type, sourceName, amount, count));
		if (this.notifications.size() > MAX_NOTIFICATIONS) {
			this.notifications.remove(0);
		}
	}

	/**
	 * Clears everything except tickCounter. The vault-change branch in tick zeroes that.
	 */
	public void reset() {
		this.trackedVaultId = null;
		this.snapshot = null;
		this.notifications.clear();
		this.breakdown = VaultXpBreakdown.empty();
	}

	// Preview mode - returns sample notifications for HUD editing
	public List<XpNotification> createPreviewNotifications() {
		// Return a single sample notification
		return ImmutableList.of(
				new XpNotification(XpType.CHESTS, "Common Wooden Chest", 24.0F, 1)
		);
	}

	/**
	 * total is always the sum of the four parts. Each part already includes the multiplier, and
	 * other also includes the bonus.
	 */
	public record VaultXpBreakdown(float total, float chests, float ores, float mobs, float other) {
		public static VaultXpBreakdown empty() {
			return new VaultXpBreakdown(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		}
	}

	/**
	 * Holds its own map copies, taken from the reusable maps when it was built.
	 */
	private record XpSnapshot(
			Map<ChestKey, Integer> chestCounts,
			Map<ChestKey, Integer> barrelCounts,
			Object2IntMap<ResourceLocation> oreCounts,
			Object2IntMap<ResourceLocation> mobKills,
			int treasureRoomsOpened,
			float bonusExp,
			int coinPilesMined,
			int treasureSandMined
	) {
	}

	/**
	 * Record equality covers both fields, so equal type and rarity pairs merge into one map key.
	 */
	private record ChestKey(VaultChestType type, VaultRarity rarity) {
	}

	/**
	 * Colours are ARGB with full alpha.
	 */
	public enum XpType {
		CHESTS(0xFFE3B062),  // Orange
		ORES(0xFF79C2FF),    // Blue
		MOBS(0xFFF16E6E),    // Red
		OTHER(0xFFB38CFF);   // Purple

		private final int color;

		XpType(int color) {
			this.color = color;
		}

		public int getColor() {
			return this.color;
		}
	}

	/**
	 * Immutable apart from age, which tickNotifications advances once per client tick.
	 */
	public static class XpNotification {
		private final XpType type;
		private final String sourceName;
		private final float amount;
		private final int count;
		private int age;

		public XpNotification(XpType type, String sourceName, float amount, int count) {
			this.type = type;
			this.sourceName = sourceName;
			this.amount = amount;
			this.count = count;
			this.age = 0;
		}

		public XpType getType() {
			return this.type;
		}

		public String getSourceName() {
			return this.sourceName;
		}

		public float getAmount() {
			return this.amount;
		}

		public int getCount() {
			return this.count;
		}

		/**
		 * Pre-increment: the first call returns 1.
		 */
		public int tickAndGetAge() {
			return ++this.age;
		}

		/**
		 * Example: age 45 leaves 15, and 15/60 gives alpha 0.25. Age 0 gives 1, and age 60 or more
		 * gives 0.
		 */
		public float getAlpha() {
			float remaining = Math.max(0.0F, NOTIFICATION_LIFETIME_TICKS - this.age);
			return Mth.m_14036_(remaining / 60.0F, 0.0F, 1.0F);
		}

		/**
		 * Example: amount 24 and count 3 give "+24.0 XP (3x name)". A count of 1 omits the
		 * multiplier.
		 */
		public String getDisplayText() {
			if (this.count > 1) {
				return String.format(Locale.ROOT, "+%.1f XP (%dx %s)", this.amount, this.count, this.sourceName);
			}
			return String.format(Locale.ROOT, "+%.1f XP (%s)", this.amount, this.sourceName);
		}
	}
}
