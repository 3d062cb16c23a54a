/*
 * Turns one player's horizontal movement between two sampled positions into trail pixels for every
 * emitter of a trail. advance measures the step and adds it to the running walked total. Each
 * emitter then decides by its trigger how many times it fires, and place turns each firing into an
 * anchor position and passes TrailPixel.spawn results to the caller's consumer. Per-emitter
 * cadence lives in states, index-aligned with the trail's emitter list, so reset belongs wherever
 * the trail changes. One budget array is threaded through every place call of a single advance, so
 * the pixels spawned in one call never exceed room.
 */
package selnenor.vault.client.particles;

import selnenor.vault.config.customisation.TrailsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * CLIENT. Advances one player's emitters along their walked path and spawns new TrailPixels.
 * 
 * TRIGGER CADENCE:
 * PATH - every {@code spacing} m walked
 * STEP - every {@code stepLength} m walked, alternating feet
 * TICK - every {@code interval} calls that moved
 * 
 * {@link #walked} accumulates for the lifetime of this object and is handed to every spawned pixel.
 * Each emitter's count is scaled by {@code countShare}, and all emitters share the frame's
 * {@code room}: emitters later in the list see the budget earlier ones left.
 */
@OnlyIn(Dist.CLIENT)

public final class TrailEmission {

	/**
	 * Sideways nudge off the walking line for STEP emitters (m, left/right).
	 */
	private static final float FOOT_SIDE_OFFSET = 0.13f;

	/**
	 * Floor on any PATH spacing (m): guards a 0-or-less config value from spinning the catch-up loop.
	 */
	private static final float MIN_SPACING = 0.03f;

	/**
	 * Floor on STEP spacing (m).
	 */
	private static final float MIN_STEP_LENGTH = 0.2f;

	/**
	 * Per-call path movement (m) below which nothing is advanced or spawned.
	 */
	private static final double MIN_MOVE = 0.001;

	/**
	 * Per-emitter cadence state, one entry per {@code trail.getEmitters()} index. Grown by
	 * {@link #advance} as the authored list grows.
	 */
	private final List<EmitterState> states = new ArrayList<>();

	/**
	 * The trail this accumulator was last reset for.
	 */
	private String trailId;

	/**
	 * Cumulative path length walked (m).
	 */
	private double walked;

	/**
	 * One emitter's accumulated cadence.
	 */
	public static final class EmitterState {
		/**
		 * World meters walked since this emitter last fired.
		 */
		private double carried;

		/**
		 * TICK cadence: moving calls since it last fired.
		 */
		private int ticks;

		/**
		 * STEP only: which foot fires next (alternates; nudged onto that foot's side).
		 */
		private boolean leftFoot = true;
	}

	/** The trail this accumulator is tracking, or null. */
	public String trailId() {
		return trailId;
	}

	/**
	 * Switches to {@code trailId} and clears all emitters' run state.
	 */
	public void reset(String trailId) {
		// Only the cadence state is cleared; walked keeps accumulating across resets, so pixels
		// spawned after a switch still get a growing distance value.
		this.trailId = trailId;
		this.states.clear();
	}

	/**
	 * Advances the emitters along the path walked since the last call and spawns new pixels via
	 * {@code spawned}, at most {@code room} in total.
	 */
	public void advance(TrailsConfig.Trail trail, float stepLength,
		double lastX, double lastZ, double x, double z, double floorY,
		int playerRgb, float countShare, int room, Random random, Consumer<TrailPixel> spawned) {
		// Only X and Z count toward distance; height changes add nothing, and every pixel is
		// placed at the caller's floorY.
		double dx = x - lastX, dz = z - lastZ;
		double length = Math.sqrt(dx * dx + dz * dz);
		// A call with less than MIN_MOVE of movement returns before any counter moves, so TICK
		// intervals count only calls that moved, and the later divisions by length never see a
		// near-zero value.
		if (length < MIN_MOVE) {
			return;
		}

		// Added before the emitters run, so every pixel from this call is handed the same, already
		// updated total.
		this.walked += length;

		// Unit direction of travel: heading is its X component and headingZ its Z component; place
		// uses it for the behind offset and the sideways foot nudge.
		float heading = (float) (dx / length), headingZ = (float) (dz / length);
		float facingYaw = (float) Mth.m_14136_(dz, dx) ;
		// Resolved once per call and shared by every emitter and pixel in it.
		List<Integer> palette = TrailPixel.paletteFor(trail, playerRgb);

		// Grow run state to the authored emitter count.
		List<TrailsConfig.Emitter> emitters = trail.getEmitters();
		while (states.size() < emitters.size()) states.add(new EmitterState());

		// Shared remaining budget, decremented by every emitter in turn.
		int[] roomLeft = {room};
		// Emitters run in list order against the one roomLeft, so when the budget is tight the
		// earliest emitters get the pixels.
		for (int emitterIndex = 0; emitterIndex < emitters.size(); emitterIndex++) {
			TrailsConfig.Emitter emitter = emitters.get(emitterIndex);
			EmitterState state = states.get(emitterIndex);
			if (emitter.trigger == TrailsConfig.Trigger.TICK) {
				state.ticks++;
				// An interval of zero or less acts as 1, firing on every moving call; with
				// interval 3 it fires on the third call, the sixth, and so on.
				if (state.ticks >= Math.max(1, emitter.interval)) {
					state.ticks = 0;
					// TICK passes a backShare of 0, so its pixels sit at the current position.
					place(emitter, state, x, z, lastX, lastZ, 0, floorY,
						heading, headingZ, facingYaw, palette, countShare, roomLeft, random, spawned);
				}
				continue;
			}

			// STEP ignores the emitter's own spacing and uses the caller's stepLength, floored: a
			// stepLength of 0.1 becomes 0.2.
			float spacing = emitter.trigger == TrailsConfig.Trigger.STEP
				? Math.max(MIN_STEP_LENGTH, stepLength) : Math.max(MIN_SPACING, emitter.spacing);
			state.carried += length;

			// One call may fire several times, and the leftover over length places each firing
			// back along the segment. Example: carried 0.1, length 1.0, spacing 0.4 gives 1.1; the
			// first firing leaves 0.7 (backShare 0.7, near the previous position), the second
			// leaves 0.3, and 0.3 carries into the next call. The loop runs whatever budget
			// remains, so cadence and foot order advance even when nothing can spawn.
			while (state.carried >= spacing) {
				state.carried -= spacing;
				place(emitter, state, x, z, lastX, lastZ, state.carried / length, floorY,
					heading, headingZ, facingYaw, palette, countShare, roomLeft, random, spawned);
			}
		}
	}

	/**
	 * Spawns one emitter's {@code count}, scaled by {@code countShare} and rolled onto whole particles,
	 * capped to {@code room[0]} (decremented).
	 * <p>
	 * Spawns lerp between the pose pair by {@code backShare} (0 = current, 1 = previous), then sit
	 * {@code behind} back along the walk direction. STEP adds {@link #FOOT_SIDE_OFFSET} to the current
	 * foot's side and alternates feet; TICK/PATH go straight behind.
	 */
	private void place(
		TrailsConfig.Emitter emitter, EmitterState state, double x, double z,
		double lastX, double lastZ, double backShare, double floorY,
		float dx, float dz, float yaw, List<Integer> palette,
		float countShare, int[] room, Random random, Consumer<TrailPixel> spawned) {
		// The weighted share, rolled so the FRACTION lands as extra particles (0.1 = 1 particle, 1 in 10 turns).
		float weighted = emitter.count * countShare;
		// Example: count 2.5 with countShare 0.4 gives weighted 1.0 and exactly one pixel; with
		// countShare 0.1 it gives 0.25, so count is 0 and a pixel appears on about one firing in
		// four.
		int count = Mth.m_14143_(weighted);
		if (random.nextFloat() < weighted - count) {count += 1;}

		// Clamping keeps the anchor on the segment between the two positions even if backShare
		// falls outside 0 to 1.
		double backwardShare = Mth.m_14008_(backShare, 0.0, 1.0);
		double ax = Mth.m_14139_(backwardShare, x, lastX);
		double az = Mth.m_14139_(backwardShare, z, lastZ);
		// Because the unit direction is subtracted, a negative behind moves the anchor ahead of
		// the walk instead.
		ax -= dx * emitter.behind;
		az -= dz * emitter.behind;

		if (emitter.trigger == TrailsConfig.Trigger.STEP) {
			// (-dz, dx) is the walk direction turned sideways; walking along +X, the left foot
			// lands at +0.13 Z and the right foot at -0.13 Z. The foot flips on every firing, even
			// one whose pixels the budget drops.
			float sign = state.leftFoot ? 1.0f : -1.0f;
			state.leftFoot = !state.leftFoot;
			ax += -dz * FOOT_SIDE_OFFSET * sign;
			az += dx * FOOT_SIDE_OFFSET * sign;
		}

		// room is the caller's shared array, so reaching zero here also starves later emitters in
		// the same advance; a count of 0 spawns nothing but still used up the firing.
		for (int n = 0; n < count && room[0] > 0; n++) {
			// All pixels of one firing share the same anchor and walked value; any variation
			// between them is left to TrailPixel.spawn and random.
			spawned.accept(TrailPixel.spawn(emitter, ax, floorY, az, dx, dz, yaw, walked, palette, random));
			room[0]--;
		}
	}
}
