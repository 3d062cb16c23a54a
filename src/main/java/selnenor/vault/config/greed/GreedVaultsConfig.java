/*
 * Holds the objectives a greed vault can roll, with their weights and per-tier target growth, and
 * turns greed box reputation into objective rewards. reset and onLoad both fall back to a built-in
 * objective map; onLoad also restores a non-positive crate rate, then throws on any objective
 * without a name or a positive weight. The reputation methods take their base from GREED_BOX for
 * the given tier and scale it by the objective weight times reputationCratesPerWeight.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.init.ModConfigs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

public class GreedVaultsConfig extends Config {

	private static final double DEFAULT_REPUTATION_CRATES_PER_WEIGHT = 0.25;
	private static final double DEFAULT_TARGET_INCREASE_PER_GREED_TIER = 0.10;

	@Expose
	private double reputationCratesPerWeight;

	@Expose
	private Map<String, GreedVaultsConfig.ObjectiveEntry> objectives;

	public static class ObjectiveEntry {

		@Expose
		private String name;

		@Expose
		private int weight;

		@Expose
		@Nullable
		private Integer largeBingoBoardWeight;

		@Expose
		private double targetIncreasePerGreedTier;

		private static GreedVaultsConfig.ObjectiveEntry of(String name, int weight, @Nullable Integer largeBingoBoardWeight) {
			GreedVaultsConfig.ObjectiveEntry entry = new GreedVaultsConfig.ObjectiveEntry();
			entry.name = name;
			entry.weight = weight;
			entry.largeBingoBoardWeight = largeBingoBoardWeight;
			entry.targetIncreasePerGreedTier = DEFAULT_TARGET_INCREASE_PER_GREED_TIER;
			return entry;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * The weight of this objective, or its own large bingo board weight on a large bingo board when it has one.
		 */
		public int getWeight(boolean largeBingoBoard) {
			return largeBingoBoard && this.largeBingoBoardWeight != null ? this.largeBingoBoardWeight : this.weight;
		}

		public Optional<Integer> getLargeBingoBoardWeight() {
			return Optional.ofNullable(this.largeBingoBoardWeight);
		}

		/**
		 * How much each greed tier raises this objective's target, as a fraction.
		 */
		public double getTargetIncreasePerGreedTier() {
			return this.targetIncreasePerGreedTier;
		}
	}

	@Override
	public String getName() {
		return "greed/greed_vaults";
	}

	@Override
	protected void reset() {
		this.reputationCratesPerWeight = DEFAULT_REPUTATION_CRATES_PER_WEIGHT;

		this.objectives = defaultObjectives();
	}

	@Override
	protected void onLoad(@Nullable Config oldConfigInstance) {
		// Zero or negative rates are replaced rather than rejected, so the scaling below always
		// has a positive factor.
		if (this.reputationCratesPerWeight <= 0) {
			this.reputationCratesPerWeight = DEFAULT_REPUTATION_CRATES_PER_WEIGHT;
		}

		if (this.objectives == null || this.objectives.isEmpty()) {
			this.objectives = defaultObjectives();
		}

		// Checked in map order; the first entry missing a name or with a weight of 0 or less stops
		// the load with an exception naming its key.
		for (Map.Entry<String, GreedVaultsConfig.ObjectiveEntry> entry : this.objectives.entrySet()) {
			if (entry.getValue().name == null || entry.getValue().name.isBlank()) {
				throw new IllegalStateException("greed/greed_vaults.json: objective '" + entry.getKey() + "' needs a name");
			} else if (entry.getValue().weight <= 0) {
				throw new IllegalStateException("greed/greed_vaults.json: objective '" + entry.getKey() + "' needs a weight above 0");
			}
		}
	}

	private static Map<String, GreedVaultsConfig.ObjectiveEntry> defaultObjectives() {
		Map<String, GreedVaultsConfig.ObjectiveEntry> objectives = new LinkedHashMap<>();
		// Insertion order in the LinkedHashMap is the order getObjectives returns them in.
		objectives.put("monolith", GreedVaultsConfig.ObjectiveEntry.of("Light the Braziers", 1, null));
		objectives.put("scavenger", GreedVaultsConfig.ObjectiveEntry.of("Scavenger Hunt", 2, null));
		objectives.put("scavenger_bingo", GreedVaultsConfig.ObjectiveEntry.of("Collector", 2, null));
		objectives.put("elixir", GreedVaultsConfig.ObjectiveEntry.of("Elixir", 2, null));
		objectives.put("bingo", GreedVaultsConfig.ObjectiveEntry.of("Bingo", 2, 3));
		objectives.put("rune_boss", GreedVaultsConfig.ObjectiveEntry.of("Rune Boss", 2, null));
		return objectives;
	}

	public Optional<GreedVaultsConfig.ObjectiveEntry> getObjective(String objective) {
		return Optional.ofNullable(this.objectives.get(objective));
	}

	public Map<String, GreedVaultsConfig.ObjectiveEntry> getObjectives() {
		return Collections.unmodifiableMap(this.objectives);
	}

	/**
	 * The fraction an objective target is raised by at the given greed tier.
	 */
	public double getTargetIncrease(String objective, int greedTier) {
		// Tier 0 and below add nothing; above that the increase grows linearly, so tier 3 at the
		// default 0.10 gives about 0.30, and an unknown objective gives 0.
		if (greedTier <= 0) return 0;

		return this.getObjective(objective)
			.map(entry -> entry.targetIncreasePerGreedTier * greedTier)
			.orElse(0.0);
	}

	public int rollReputation(int weight, int greedTier, Random random) {
		int crateReputation = ModConfigs.GREED_BOX.rollReputation(greedTier, random);

		// Rounded to the nearest whole point with a floor of 1: a crate roll of 8 at weight 2 and
		// rate 0.25 gives 4, while a roll of 1 at weight 1 gives 0.25, which rounds to 0 and is
		// lifted to 1.
		return Math.max(1, (int) Math.round(crateReputation * weight * this.reputationCratesPerWeight));
	}

	public GreedBoxConfig.Range getReputationRange(int weight, int greedTier) {
		GreedBoxConfig.Range crateRange = ModConfigs.GREED_BOX.getReputationRange(greedTier);
		// Each bound is scaled by the same share and floored at 1 separately, so a crate range of
		// 4 to 10 with weight 2 and rate 0.25 gives 2 to 5.
		double share = weight * this.reputationCratesPerWeight;

		return new GreedBoxConfig.Range(
			Math.max(1, (int) Math.round(crateRange.min() * share)),
			Math.max(1, (int) Math.round(crateRange.max() * share)));
	}
}
