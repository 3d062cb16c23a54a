/*
 * Keeps the saved and client-synced progress of one Greed Rush bar: a running amount CURRENT
 * against a base TARGET, the per-source values for the current bar, and counters for wagers,
 * native kills, reputation and crates. Callers feed gains through add, which caps them at the
 * party-scaled target and returns the overflow. They then check isCompleted and call
 * resetForNextBar to load the next target and source values. The party target is recomputed on
 * every call, so changing the wager moves the finish line mid-bar.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.config.greed.GreedRushConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.init.ModConfigs;

import java.util.HashMap;

import net.minecraft.resources.ResourceLocation;

public class GreedRushGoal extends DataObject<GreedRushGoal> {
	public static final FieldRegistry FIELDS = new FieldRegistry();

	public static final FieldKey<Integer> CURRENT = FieldKey.of("current", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> TARGET = FieldKey.of("target", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> COMPLETED_BARS = FieldKey.of("completed_bars", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> ACTIVE_TIER = FieldKey.of("active_tier", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Void> CASHED_OUT = FieldKey.of("cashed_out", Void.class)
		.with(Version.v1_68, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> WOODEN_CHEST = FieldKey.of("wooden_chest", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> LIVING_CHEST = FieldKey.of("living_chest", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> GILDED_CHEST = FieldKey.of("gilded_chest", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> ORNATE_CHEST = FieldKey.of("ornate_chest", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> COIN_STACKS = FieldKey.of("coin_stacks", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> ORES = FieldKey.of("ores", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/**
	 * Stored under the key "mobs". getMobGroupValue reads it only when no MOB_GROUPS map is
	 * present.
	 */
	public static final FieldKey<Integer> LEGACY_MOBS = FieldKey.of("mobs", Integer.class)
		.with(Version.v1_68, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<MobGroupValues> MOB_GROUPS = FieldKey.of("mob_groups", MobGroupValues.class)
		.with(Version.v1_68, CompoundAdapter.of(MobGroupValues::new), DISK.all())
		.register(FIELDS);

	public static final FieldKey<Integer> WAGERED_BAR_PERCENT = FieldKey.of("wagered_bar_percent", Integer.class)
		.with(Version.v1_69, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Integer> DEATH_NATIVE_KILLS = FieldKey.of("death_native_kills", Integer.class)
		.with(Version.v1_69, Adapters.INT_SEGMENTED_7, DISK.all())
		.register(FIELDS);

	public static final FieldKey<Integer> CASH_OUT_REPUTATION = FieldKey.of("cash_out_reputation", Integer.class)
		.with(Version.v1_69, Adapters.INT_SEGMENTED_7, DISK.all())
		.register(FIELDS);

	//Trial crates earned.
	public static final FieldKey<Integer> EARNED_CRATE_COUNT = FieldKey.of("trial_crates", Integer.class)
		.with(Version.v1_79, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/**
	 * Only these four fields are seeded here. The per-source values stay unset until
	 * resetForNextBar, and the optional counters until first written, so their getters return 0.
	 */
	public GreedRushGoal() {
		this.set(CURRENT, 0);
		this.set(TARGET, 1);
		this.set(COMPLETED_BARS, 0);
		this.set(ACTIVE_TIER, 1);
	}

	@Override
	public FieldRegistry getFields() {
		return FIELDS;
	}

	public int getPartyTarget(int partySize) {
		// Math.max keeps the base target at least 1, and Math.round of the double product gives a
		// long. Example: TARGET 100 with a multiplier of 1.5 gives 150.
		long partyTarget = Math.round(Math.max(1, this.get(TARGET)) * ModConfigs.GREED_RUSH.getPartyTargetMultiplier(partySize));
		// This uses long arithmetic, then integer division: 150 with a 20 percent wager is 150 *
		// 120 / 100 = 180, while 151 gives 181 with the fraction dropped.
		long wageredTarget = partyTarget * (100 + this.getWageredBarPercent()) / 100L;
		// Clamped to [1, Integer.MAX_VALUE] so the int cast cannot wrap and a target of 0 is never
		// returned.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(1, wageredTarget));
	}

	public int getWageredBarPercent() {
		return this.has(WAGERED_BAR_PERCENT) ? this.get(WAGERED_BAR_PERCENT) : 0;
	}

	public int getDeathNativeKills() {
		return this.has(DEATH_NATIVE_KILLS) ? this.get(DEATH_NATIVE_KILLS) : 0;
	}

	public void addDeathNativeKill() {
		this.set(DEATH_NATIVE_KILLS, this.getDeathNativeKills() + 1);
	}

	public int getEarnedCrateCount() {
		return this.has(EARNED_CRATE_COUNT) ? this.get(EARNED_CRATE_COUNT) : 0;
	}

	public void countEarnedCrate() {
		this.set(EARNED_CRATE_COUNT, this.getEarnedCrateCount() + 1);
	}

	public int getCashOutReputation() {
		return this.has(CASH_OUT_REPUTATION) ? this.get(CASH_OUT_REPUTATION) : 0;
	}

	public void addCashOutReputation(int reputation) {
		this.set(CASH_OUT_REPUTATION, this.getCashOutReputation() + Math.max(0, reputation));
	}

	public void addWageredBarPercent(int percent) {
		this.set(WAGERED_BAR_PERCENT, this.getWageredBarPercent() + Math.max(0, percent));
	}

	public void refundWageredBarPercent(int percent) {
		// The refund is floored at 0, so refunding more than was wagered leaves 0 rather than a
		// negative percent.
		this.set(WAGERED_BAR_PERCENT, Math.max(0, this.getWageredBarPercent() - Math.max(0, percent)));
	}

	public int add(int amount, int partySize) {
		// Room left before the party target. It is 0 when CURRENT already meets or exceeds it, for
		// example after a refunded wager lowered the target.
		int required = Math.max(0, this.getPartyTarget(partySize) - this.get(CURRENT));

		int accepted = Math.min(required, amount);
		this.set(CURRENT, this.get(CURRENT) + accepted);

		// Returns the part that did not fit. Example: target 180, CURRENT 170, amount 25 gives
		// required 10, so CURRENT becomes 180 and 15 is returned.
		return amount - accepted;
	}

	public boolean isCompleted(int partySize) {
		// Uses the same recomputed target as add, so the result depends on the partySize passed
		// and on the current wager.
		return this.get(CURRENT) >= this.getPartyTarget(partySize);
	}

	/**
	 * COMPLETED_BARS, ACTIVE_TIER, the wager, reputation, crate count and CASHED_OUT are left
	 * untouched. Only the running amount, native kills, target and source values change.
	 */
	public void resetForNextBar(int target, GreedRushConfig.SourceValues values) {
		this.set(CURRENT, 0);
		this.set(DEATH_NATIVE_KILLS, 0);
		this.set(TARGET, Math.max(1, target));
		this.set(WOODEN_CHEST, values.woodenChest());
		this.set(LIVING_CHEST, values.livingChest());
		this.set(GILDED_CHEST, values.gildedChest());
		this.set(ORNATE_CHEST, values.ornateChest());
		this.set(COIN_STACKS, values.coinStacks());
		this.set(ORES, values.ores());
		MobGroupValues mobGroupValues = new MobGroupValues();
		mobGroupValues.putAll(values.mobGroups());
		this.set(MOB_GROUPS, mobGroupValues);
	}

	public int getMobGroupValue(ResourceLocation group) {
		// When the map exists, a group missing from it is worth 0 even if LEGACY_MOBS is set.
		if (this.has(MOB_GROUPS)) {
			return this.get(MOB_GROUPS).getOrDefault(group, 0);
		}
		return this.has(LEGACY_MOBS) ? this.get(LEGACY_MOBS) : 0;
	}

	public static class MobGroupValues extends DataMap<MobGroupValues, ResourceLocation, Integer> {
		public MobGroupValues() {
			super(new HashMap<>(), Adapters.IDENTIFIER, Adapters.INT_SEGMENTED_3);
		}
	}

}
