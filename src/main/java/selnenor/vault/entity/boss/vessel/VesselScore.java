package selnenor.vault.entity.boss.vessel;

import selnenor.vault.config.greed.VesselFightConfig;

import net.minecraft.nbt.CompoundTag;

/**
 * The round performance grade. Three parts, each scaled by the config.
 *
 * <ul>
 *   <li><b>Speed</b> - {@code grades.lastGradedSeconds - killSeconds}. A slower than last-graded clear scores zero,
 *       not negative.</li>
 *   <li><b>Clean</b> - based on the max healths lost.</li>
 *   <li><b>Hoard</b> - the share of coin drops grabbed.</li>
 * </ul>
 *
 * <p>{@link #total} is the sum of the parts multiplied by the tier multiplier.</p>
 */
public record VesselScore(int speed, int clean, int hoard, double tierMultiplier, int total) {

	/**
	 * @param killSeconds           total elapsed time
	 * @param tier                  the vault tier; negative values count as zero
	 * @param averageMaxHealthsLost max healths lost, averaged over the players
	 * @param hoardGrabbedShare     share of the hoard grabbed, clamped to 0..1
	 */
	public static VesselScore of(VesselFightConfig config, double killSeconds, int tier, double averageMaxHealthsLost,
								 double hoardGrabbedShare) {
		VesselFightConfig.Score rules = config.getScore();

		// Clamped so a clear slower than the last graded time scores zero speed rather than
		// negative. For example, with a 300 s last graded time, a 240 s kill and 2 points per
		// second, 60 s under gives 120.
		double secondsUnderPar = Math.max(0.0D, config.getGrades().getLastGradedSeconds() - killSeconds);
		int speed = (int) Math.round(secondsUnderPar * rules.getSpeedPointsPerSecond());

		// Falls linearly from cleanMax to zero at cleanZeroAtMaxHealths and never goes below zero.
		// For example, with max 1000, zero at 4 and 1 max health lost, the part is 750.
		int clean = (int) Math.round(rules.getCleanMax()
			* Math.max(0.0D, 1.0D - averageMaxHealthsLost / rules.getCleanZeroAtMaxHealths()));

		int hoard = (int) Math.round(rules.getHoardMax() * Math.max(0.0D, Math.min(1.0D, hoardGrabbedShare)));

		// Tiers below zero count as zero. For example, 0.05 per tier at tier 10 gives 1.5, so
		// parts of 120 + 750 + 500 give a total of 2055.
		double tierMultiplier = 1.0D + rules.getTierMultiplierPerTier() * Math.max(0, tier);
		// Each part is rounded before the sum, so total can differ slightly from rounding the
		// unrounded sum.
		int total = (int) Math.round((speed + clean + hoard) * tierMultiplier);

		return new VesselScore(speed, clean, hoard, tierMultiplier, total);
	}

	public CompoundTag write() {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("speed", this.speed);
		tag.m_128405_("clean", this.clean);
		tag.m_128405_("hoard", this.hoard);
		tag.m_128347_("tierMultiplier", this.tierMultiplier);
		tag.m_128405_("total", this.total);
		return tag;
	}

	/**
	 * The keys must match those written by write().
	 */
	public static VesselScore read(CompoundTag tag) {
		return new VesselScore(
			tag.m_128451_("speed"),
			tag.m_128451_("clean"),
			tag.m_128451_("hoard"),
			tag.m_128459_("tierMultiplier"),
			tag.m_128451_("total")
		);
	}
}
