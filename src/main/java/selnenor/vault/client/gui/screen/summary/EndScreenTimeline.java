/*
 * Schedules the end-screen animation in timeline milliseconds. The constructor derives every start
 * time from the item counts, chaining rows, multiplier, total, XP bar, heroes, modifiers, loot and
 * artifact one after another. The caller then polls with a current time: elapsed converts wall
 * time by timeFactor, progress gives 0 to 1 for a span, dueCues returns each sound beat once, and
 * countTickDue throttles counting ticks. After skip, or when timeFactor is zero or negative,
 * elapsed is infinite, so progress returns 1, finished is true, and no cues or ticks fire.
 */
package selnenor.vault.client.gui.screen.summary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Mth;

public final class EndScreenTimeline {
	public static final long BANNER_DROP_MS = 420L;
	public static final long ROWS_START_MS = 300L;
	public static final long ROW_GAP_MS = 90L;
	public static final long ROW_COUNT_MS = 300L;
	public static final long MULTIPLIER_DELAY_MS = 120L;
	public static final long MULTIPLIER_POP_MS = 240L;
	public static final long TOTAL_DELAY_MS = 80L;
	public static final long TOTAL_COUNT_MS = 500L;
	public static final long BAR_DELAY_MS = 160L;
	public static final long BAR_FILL_MS = 700L;
	public static final long HEROES_DELAY_MS = 200L;
	public static final long HERO_GAP_MS = 140L;
	public static final long HERO_COUNT_MS = 600L;
	public static final long MODIFIERS_DELAY_MS = 250L;
	public static final long MODIFIER_GAP_MS = 30L;
	public static final long MODIFIERS_SPREAD_MAX_MS = 700L;
	public static final long MODIFIER_POP_MS = 200L;
	public static final long MAP_START_MS = 250L;
	public static final long MAP_RING_GAP_MS = 55L;
	public static final long MAP_ROOM_POP_MS = 220L;
	public static final long LOOT_DELAY_MS = 300L;
	public static final long CRATE_GAP_MS = 150L;
	public static final long CRATE_DROP_MS = 480L;
	public static final long CRATE_BOB_MS = 2400L;
	public static final long ARTIFACT_DELAY_MS = 280L;
	public static final long ARTIFACT_REVEAL_MS = 900L;
	public static final long ARTIFACT_BOB_MS = 2000L;
	public static final long CLAIM_PULSE_MS = 1400L;
	public static final long STAMP_AT_MS = 120L;
	public static final long COUNT_TICK_GAP_MS = 55L;
	private static final float BAR_FILL_MIN_LEVELS = 0.5F;
	private static final float BAR_FILL_MAX_LEVELS = 3.0F;
	private static final int MODIFIER_SOUND_EVERY = 3;
	private static final float CRATE_SOUND_SHARE = 0.55F;
	private static final float MULTIPLIER_SOUND_SHARE = 0.4F;
	/**
	 * Wall-clock reference subtracted from now in elapsed.
	 */
	private final long startMs;
	private final float timeFactor;
	private boolean skipped;
	public final double[] rowAt;
	public final double multiplierAt;
	public final double totalAt;
	public final double totalEnd;
	public final double barAt;
	public final double barMs;
	public final double gainLevels;
	/**
	 * Timeline times at which the bar crosses each whole level, filled by the constructor.
	 */
	public final List<Double> levelUps = new ArrayList<>();
	public final double heroesAt;
	public final double[] heroAt;
	public final double modifiersAt;
	public final double[] modifierAt;
	public final double rewardsAt;
	public final double[] crateAt;
	public final double artifactAt;
	public final double end;
	/**
	 * Ids of beats already returned by dueCues, so that each beat fires at most once.
	 */
	private final Set<String> fired = new HashSet<>();
	private final List<EndScreenTimeline.Beat> beats = new ArrayList<>();
	/**
	 * Pairs of [start, end) during which countTickDue may report ticks.
	 */
	private final List<double[]> counting = new ArrayList<>();
	/**
	 * Compared against the wall-clock now, not timeline time, and starts at 0.
	 */
	private long lastTickMs;

	public EndScreenTimeline(
		long startMs, float timeFactor, int favourites, double barFillBefore, double gainLevels, int modifierStacks, int crates, boolean artifact, int mapRings
	) {
		this.startMs = startMs;
		this.timeFactor = timeFactor;
		// A zero or negative factor skips from the start, which also keeps elapsed from dividing
		// by zero.
		this.skipped = timeFactor <= 0.0F;
		this.gainLevels = gainLevels;
		this.rowAt = new double[favourites];

		for (int index = 0; index < favourites; index++) {
			// Rows start ROW_GAP_MS apart. For three favourites, rows start at 300, 390 and 480,
			// the last one ends at 780, multiplierAt is 900, totalAt is 1100 and totalEnd is 1600.
			this.rowAt[index] = 300.0 + index * 90L;
		}

		double lastRowEnd = favourites > 0 ? this.rowAt[favourites - 1] + 300.0 : 300.0;
		this.multiplierAt = lastRowEnd + 120.0;
		this.totalAt = this.multiplierAt + 120.0 + 80.0;
		this.totalEnd = this.totalAt + 500.0;
		this.barAt = this.totalEnd + 160.0;
		// The bar duration is 700 ms times gainLevels after Mth.m_14008_ with bounds 0.5 and 3.0.
		this.barMs = 700.0 * Mth.m_14008_(gainLevels, 0.5, 3.0);
		double barEnd = this.barAt + this.barMs;
		if (gainLevels > 0.0) {
			for (int level = 1; level <= Math.floor(barFillBefore + gainLevels); level++) {
				// Places each crossing proportionally along the fill. With barFillBefore 0.5 and
				// gainLevels 2, floor(2.5) gives levels 1 and 2 at barAt + 0.25 * barMs and barAt
				// + 0.75 * barMs.
				this.levelUps.add(this.barAt + this.barMs * ((level - barFillBefore) / gainLevels));
			}
		}

		this.heroesAt = barEnd + 200.0;
		this.heroAt = new double[]{this.heroesAt, this.heroesAt + 140.0};
		this.modifiersAt = this.heroesAt + 250.0;
		// Caps the total modifier spread at 700 ms. Eleven stacks keep the 30 ms gap, 51 stacks
		// get 700 / 50 = 14 ms, and a single stack gets 0.
		double modifierGap = modifierStacks > 1 ? Math.min(30.0, 700.0 / (modifierStacks - 1)) : 0.0;
		this.modifierAt = new double[modifierStacks];

		for (int index = 0; index < modifierStacks; index++) {
			this.modifierAt[index] = this.modifiersAt + index * modifierGap;
		}

		// Adds LOOT_DELAY_MS (300) to heroesAt, so loot overlaps the modifier and hero phases.
		this.rewardsAt = this.heroesAt + 300.0;
		this.crateAt = new double[crates];

		for (int index = 0; index < crates; index++) {
			this.crateAt[index] = this.rewardsAt + index * 150L;
		}

		double lastCrateLands = crates > 0 ? this.crateAt[crates - 1] + 480.0 : this.rewardsAt;
		// Stays at -1 when there is no artifact, and end then ignores the artifact.
		this.artifactAt = artifact ? lastCrateLands + 280.0 : -1.0;
		// Measured from time 0 rather than chained. Four rings give 250 + 220 + 220 = 690.
		double mapEnd = 250L + mapRings * 55L + 220L;
		double lastModifier = modifierStacks > 0 ? this.modifierAt[modifierStacks - 1] + 200.0 : 0.0;
		// The animation ends at the latest of the hero count end, last modifier pop, last crate
		// landing, artifact reveal end and map end.
		this.end = Math.max(
			Math.max(this.heroAt[1] + 600.0, lastModifier), Math.max(Math.max(lastCrateLands, artifact ? this.artifactAt + 900.0 : 0.0), mapEnd)
		);
		this.beats.add(new EndScreenTimeline.Beat("stamp", 120.0, EndScreenTimeline.Cue.STAMP));

		for (int index = 0; index < favourites; index++) {
			this.beats.add(new EndScreenTimeline.Beat("row" + index, this.rowAt[index], EndScreenTimeline.Cue.ROW));
		}

		// The offset of 96 equals MULTIPLIER_SOUND_SHARE (0.4) times MULTIPLIER_POP_MS (240).
		this.beats.add(new EndScreenTimeline.Beat("multiplier", this.multiplierAt + 96.0, EndScreenTimeline.Cue.THUMP));
		this.beats.add(new EndScreenTimeline.Beat("total", this.totalEnd, EndScreenTimeline.Cue.TOTAL));

		for (int index = 0; index < this.levelUps.size(); index++) {
			this.beats.add(new EndScreenTimeline.Beat("level" + index, this.levelUps.get(index), EndScreenTimeline.Cue.LEVEL_UP));
		}

		for (int index = 0; index < 2; index++) {
			this.beats.add(new EndScreenTimeline.Beat("hero" + index, this.heroAt[index], EndScreenTimeline.Cue.HERO));
		}

		// only every third modifier stack gets a sound cue
		for (int index = 0; index < modifierStacks; index += 3) {
			this.beats.add(new EndScreenTimeline.Beat("modifier" + index, this.modifierAt[index], EndScreenTimeline.Cue.MODIFIER));
		}

		for (int index = 0; index < crates; index++) {
			// The offset of 264 equals CRATE_SOUND_SHARE (0.55) times CRATE_DROP_MS (480).
			this.beats.add(new EndScreenTimeline.Beat("crate" + index, this.crateAt[index] + 264.0, EndScreenTimeline.Cue.CRATE));
		}

		if (artifact) {
			this.beats.add(new EndScreenTimeline.Beat("artifact", this.artifactAt, EndScreenTimeline.Cue.ARTIFACT));
		}

		// Counting spans cover each row's count, the total's count and both heroes' counts, and
		// nothing else.
		for (double at : this.rowAt) {
			this.counting.add(new double[]{at, at + 300.0});
		}

		this.counting.add(new double[]{this.totalAt, this.totalEnd});

		for (double at : this.heroAt) {
			this.counting.add(new double[]{at, at + 600.0});
		}
	}

	public double elapsed(long now) {
		// Dividing by timeFactor slows the timeline for factors above 1. With factor 2, 1000 ms of
		// wall time gives 500 timeline ms.
		return this.skipped ? Double.POSITIVE_INFINITY : (double)(now - this.startMs) / this.timeFactor;
	}

	public float progress(long now, double at, double durationMs) {
		double elapsed = this.elapsed(now);
		if (Double.isInfinite(elapsed)) {
			return 1.0F;
		} else {
			// A duration below 1 is raised to 1, so a zero-length span does not divide by zero.
			double raw = (elapsed - at) / Math.max(1.0, durationMs);
			return (float)Mth.m_14008_(raw, 0.0, 1.0);
		}
	}

	public boolean finished(long now) {
		return this.elapsed(now) >= this.end;
	}

	public boolean isSkipped() {
		return this.skipped;
	}

	/**
	 * Returns true only on the first call. Because skipped never resets, any beats not yet fired
	 * are never returned afterwards.
	 */
	public boolean skip() {
		if (this.skipped) {
			return false;
		} else {
			this.skipped = true;
			return true;
		}
	}

	public List<EndScreenTimeline.Cue> dueCues(long now) {
		double elapsed = this.elapsed(now);
		List<EndScreenTimeline.Cue> due = new ArrayList<>();
		if (Double.isInfinite(elapsed)) {
			return due;
		} else {
			// Beats are checked in insertion order, so several cues due in one call come back in
			// list order, not in time order.
			for (EndScreenTimeline.Beat beat : this.beats) {
				if (elapsed >= beat.at() && this.fired.add(beat.id())) {
					due.add(beat.cue());
				}
			}

			return due;
		}
	}

	public boolean countTickDue(long now) {
		double elapsed = this.elapsed(now);
		// A tick needs more than COUNT_TICK_GAP_MS (55) of wall time since the last reported tick.
		if (Double.isInfinite(elapsed) || now - this.lastTickMs <= 55L) {
			return false;
		} else {
			for (double[] span : this.counting) {
				if (elapsed >= span[0] && elapsed < span[1]) {
					this.lastTickMs = now;
					return true;
				}
			}

			return false;
		}
	}

	public static enum Cue {
		STAMP,
		ROW,
		THUMP,
		TOTAL,
		LEVEL_UP,
		HERO,
		MODIFIER,
		CRATE,
		ARTIFACT;
	}

	private record Beat(String id, double at, EndScreenTimeline.Cue cue) {
	}
}
