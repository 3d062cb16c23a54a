/*
 * Spawns client-side pixel effects that spread from a point, built almost entirely from
 * DelayedPixelParticle instances configured through chained calls and handed to add, or to
 * addOnFloor, which first asks FloorPlacement.keepForViewer. Most effects start with spawnRing,
 * which lays an expanding ring of flat pixels and returns a FloorWave. Callers then use that
 * FloorWave's speed, start distance and arrivalTicks to launch walls, embers and smoke in step
 * with the ring, or to delay pixels at random points until the front reaches them. Other paths use
 * no ring: shatter bursts, starbursts, beam glow, arcane melt, and per-tick gateways and bands.
 * Most spawners seed a fresh nano-time random per call, while beam glow, arcane melt and the pixel
 * wall draw from shared static randoms.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.entity.EffectCloudLook;
import selnenor.vault.entity.entity.MobGatewayEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Pixel effects that spread out from a point: novas, bursts, shatters, gateway edges and
 * expanding bands, mostly laid on or just above the floor.
 */
@OnlyIn(Dist.CLIENT)
public final class NovaWaveParticles {

	/**
	 * One sixteenth of a block; the rime streaks space their pixels at one and a half of these,
	 * 0.09375 blocks.
	 */
	private static final double MINECRAFT_PIXEL = 1d / 16d;
	/** Every ring begins a little outside the cast point. */
	private static final double RING_START_DISTANCE = 0.35;
	/** Small rings start closer in, as a share of their radius. */
	private static final double RING_START_SHARE_OF_RADIUS = 0.20;
	/**
	 * Ring pixels and sliding shards lie flat at this height. It sits above floor pixels (0.02)
	 * and rime (0.025) and below the flash (0.035), so each layer stacks in a fixed order.
	 */
	static final float RING_HEIGHT_ABOVE_FLOOR = 0.03f;
	/** How high a flat floor pixel sits above the floor. */
	static final float FLOOR_PIXEL_HEIGHT = 0.02f;
	/** The travel distance the wave shapes are tuned for. */
	private static final double RING_TUNED_DISTANCE = 5.0;
	/**
	 * Upper bound on the pixel-count factor in spawnRing. A 7.5-block travel already reaches it,
	 * so a 20-block ring gets 1.5 times the pixels, not 4 times.
	 */
	private static final double MOST_RING_PIXEL_GROWTH = 1.5;
	/**
	 * Shared by rime pixels, settled shatter pixels and heal burst pixels. It places them between
	 * plain floor pixels and ring pixels.
	 */
	static final float RIME_HEIGHT_ABOVE_FLOOR = 0.025f;
	/** The lowest a floating pixel may sink above its floor. */
	static final double LOWEST_FLOATING_HEIGHT = 0.03;

	/**
	 * A ring's shape, tuned on a {@link #RING_TUNED_DISTANCE}-block travel: its travel ticks, per-tick
	 * drag, fade ticks after the travel, and its pixel count.
	 */
	public record WaveShape(int ringTicks, double ringDrag, int ringFadeTicks, int ringPixels) {

		/** Longer travels get more ticks, never fewer than the tuned ones. */
		WaveShape stretchedToTravel(double distance) {
			// A travel at or below the tuned 5 blocks keeps a stretch of 1, so the shape comes
			// back unchanged. A 10-block travel gives a stretch of 2, and 12 ticks become 24.
			double stretch = Math.max(1.0, distance / RING_TUNED_DISTANCE);
			// The stretch is at least 1, so the rounded product is never below ringTicks. The max
			// only pins that floor.
			int ticks = Math.max(ringTicks, (int) Math.round(ringTicks * stretch));
			// Spread the same total slowdown over the longer tick count.
			double drag = Math.pow(ringDrag, (double) ringTicks / ticks);
			// Example: FIRE_WAVE over 10 blocks becomes 24 ticks at drag 0.93^(12/24), about
			// 0.964. Since 0.964^24 equals 0.93^12, the ring ends with the same share of its
			// starting speed as the tuned ring. Fade ticks and pixel count carry over unchanged.
			return new WaveShape(ticks, drag, ringFadeTicks, ringPixels);
		}

	}

	// -- pixel wall -----------------------------------------------------------------------------

	private static final RandomSource WALL_RANDOM = JavaRandom.ofNanoTime();
	/**
	 * The pixel wall never uses fewer pixels than this. A 0.5-block radius would give only 6 from
	 * the per-block rule.
	 */
	private static final int PIXEL_WALL_MIN_PIXELS = 8;
	/**
	 * Pixels per block of circumference. A 1-block radius gives 2π × 2 ≈ 12.57, truncated to 12.
	 */
	private static final double PIXEL_WALL_PIXELS_PER_BLOCK = 2.0;
	/** Blocks per tick the wall rises. */
	private static final double PIXEL_WALL_RISE_SPEED = 0.08;
	/**
	 * Pixels stop rising at this height above the floor found for each one, through
	 * betweenHeights.
	 */
	private static final double PIXEL_WALL_HEIGHT = 1.4;
	/** How far the wall's pixels scatter across the circle's edge. */
	private static final double PIXEL_WALL_THICKNESS = 0.4;
	/**
	 * Base life of a wall pixel, jittered to 13–19 ticks by lifeAround.
	 */
	private static final int PIXEL_WALL_LIFE_TICKS = 16;

	/**
	 * Lower bound used for pixels that fall: snow, arcane drips and bubble pop pixels stop 0.02
	 * above their floor.
	 */
	static final double SETTLED_HEIGHT = 0.02;

	/**
	 * Fire ring: 12 travel ticks at drag 0.93, 8 fade ticks and 240 pixels. The embers, wall and
	 * smoke wave reuse this drag so they slow down at the same rate as the ring.
	 */
	private static final WaveShape FIRE_WAVE = new WaveShape(12, 0.93, 8, 240);

	// -- Hero's Landing -------------------------------------------------------------------------

	private static final WaveShape HEROS_LANDING_WAVE = new WaveShape(7, 0.86, 6, 220);
	/**
	 * Ring palette for Hero's Landing.
	 */
	private static final int[] HEROS_LANDING_RING_COLORS = {
			0xFFFFFF, 0xFFE9C9, 0xFFB46B, 0xE2603A
	};
	/** The flash and the crater's heart. */
	private static final int[] HEROS_LANDING_CORE_COLORS = {
			0xFFFFFF, 0xFFF6E0, 0xFFE3A3
	};
	/**
	 * Embers thrown up by the landing. The crack star also uses these as its hot colours.
	 */
	private static final int[] HEROS_LANDING_EMBER_COLORS = {
			0xFFB13B, 0xFF7A1F, 0xE2402A, 0xFFD27A
	};
	/**
	 * Dust colours for both the thrown dust and the dust rising from the ring's floor.
	 */
	private static final int[] HEROS_LANDING_DUST_COLORS = {
			0xCDBBA4, 0xA8977F, 0x8C7E6C, 0xE6DCCB
	};
	/** The dark outline laid under the bright crack rays. */
	private static final int[] HEROS_LANDING_CRACK_DARK_COLORS = {
			0x3B342C, 0x2A251F, 0x4A4036
	};
	/**
	 * Flat pixels in the landing flash, spread over a disc of HEROS_LANDING_FLASH_RADIUS.
	 */
	private static final int HEROS_LANDING_FLASH_PIXELS = 20;
	/**
	 * Flash pixels land at a random distance up to this value. The distance is not square-rooted,
	 * so they crowd toward the centre.
	 */
	private static final double HEROS_LANDING_FLASH_RADIUS = 0.9;
	/**
	 * Number of bursts of core pixels, each a fresh ball of HEROS_LANDING_CORE_PIXELS.
	 */
	private static final int HEROS_LANDING_CORE_PULSES = 3;
	/**
	 * The three pulses start at delays of 0, 3 and 6 ticks.
	 */
	private static final float HEROS_LANDING_CORE_PULSE_GAP_TICKS = 3;
	/**
	 * Pixels per core pulse, before scaled.
	 */
	private static final int HEROS_LANDING_CORE_PIXELS = 14;
	/**
	 * Core pixels fill a ball of this radius; cbrt makes them spread evenly through its volume.
	 */
	private static final double HEROS_LANDING_CORE_RADIUS = 0.55;
	/**
	 * The core ball floats this far above the floor under the landing.
	 */
	private static final double HEROS_LANDING_CORE_HEIGHT = 0.35;
	/**
	 * Base life of each core pixel, jittered to 4–6 ticks.
	 */
	private static final int HEROS_LANDING_CORE_LIFE_TICKS = 5;
	/**
	 * Shared ceiling, above the landing's floor, for the thrown embers and dust.
	 */
	private static final double HEROS_LANDING_CLOUD_MAX_HEIGHT = 1.1;
	/**
	 * Each ember and dust pixel waits a random 0 to 4 ticks, so the cloud builds up over several
	 * ticks.
	 */
	private static final float HEROS_LANDING_CLOUD_SPAWN_SPREAD_TICKS = 4;
	/**
	 * Embers thrown from the landing point before scaled.
	 */
	private static final int HEROS_LANDING_EMBERS = 48;
	/**
	 * Embers begin this far above the floor.
	 */
	private static final double HEROS_LANDING_EMBER_START_HEIGHT = 0.2;
	/**
	 * Horizontal ember speeds are drawn between this value and HEROS_LANDING_EMBER_MAX_SPEED, in
	 * blocks per tick.
	 */
	private static final double HEROS_LANDING_EMBER_MIN_SPEED = 0.05;
	private static final double HEROS_LANDING_EMBER_MAX_SPEED = 0.16;
	/**
	 * Starting upward speeds for embers fall between this value and HEROS_LANDING_EMBER_MAX_LIFT.
	 * Gravity then pulls them back down.
	 */
	private static final double HEROS_LANDING_EMBER_MIN_LIFT = 0.02;
	private static final double HEROS_LANDING_EMBER_MAX_LIFT = 0.09;
	/**
	 * Per-tick drag on ember motion.
	 */
	private static final double HEROS_LANDING_EMBER_DRAG = 0.88;
	/**
	 * Downward pull per tick on embers, through withGravity.
	 */
	private static final double HEROS_LANDING_EMBER_GRAVITY = 0.004;
	/**
	 * Base ember life, jittered to 14–24 ticks.
	 */
	private static final int HEROS_LANDING_EMBER_LIFE_TICKS = 20;
	/**
	 * Dust pixels thrown from within 0.55 blocks of the landing point.
	 */
	private static final int HEROS_LANDING_DUST = 36;
	/**
	 * Dust starts at a random height between this value and HEROS_LANDING_DUST_MAX_HEIGHT above
	 * the floor.
	 */
	private static final double HEROS_LANDING_DUST_MIN_HEIGHT = 0.1;
	private static final double HEROS_LANDING_DUST_MAX_HEIGHT = 0.45;
	/**
	 * Fixed horizontal dust speed; only the direction varies.
	 */
	private static final double HEROS_LANDING_DUST_SPEED = 0.03;
	/**
	 * Dust lift is drawn from zero up to this value, so some dust only drifts sideways.
	 */
	private static final double HEROS_LANDING_DUST_MAX_LIFT = 0.02;
	/**
	 * Drag shared by thrown dust and ring dust.
	 */
	private static final double HEROS_LANDING_DUST_DRAG = 0.90;
	/**
	 * Base dust life, jittered to 18–26 ticks.
	 */
	private static final int HEROS_LANDING_DUST_LIFE_TICKS = 22;
	/**
	 * Peak alpha shared by both kinds of landing dust.
	 */
	private static final float HEROS_LANDING_DUST_ALPHA = 0.55f;
	/**
	 * Dust pixels placed at random points under the ring. Each appears when the ring's front
	 * reaches it.
	 */
	private static final int HEROS_LANDING_RING_DUST = 60;
	/**
	 * Ring dust rises at a speed drawn between this value and HEROS_LANDING_RING_DUST_MAX_LIFT.
	 */
	private static final double HEROS_LANDING_RING_DUST_MIN_LIFT = 0.01;
	private static final double HEROS_LANDING_RING_DUST_MAX_LIFT = 0.04;
	/**
	 * Ring dust stops rising at this height above its own floor point.
	 */
	private static final double HEROS_LANDING_RING_DUST_MAX_HEIGHT = 0.6;
	/**
	 * Base life of ring dust, jittered to 11–17 ticks.
	 */
	private static final int HEROS_LANDING_RING_DUST_LIFE_TICKS = 14;

	/**
	 * Added to the given point's height before FloorPlacement.floorBelow is asked, so the search
	 * starts half a block above it. Both the earthquake edge and the crack star do this.
	 */
	private static final double CRACK_FLOOR_SEARCH_LIFT = 0.5;

	// -- earthquake edge ------------------------------------------------------------------------

	private static final int[] EARTHQUAKE_EDGE_SMOKE_COLORS = {
			0xFFFFFF, 0xF2EFEA, 0xDEDAD2, 0xC9C4BB
	};
	/**
	 * Edge smoke count is the ring's circumference times this. A 4-block radius gives 2π × 4 × 5 ≈
	 * 126 pixels.
	 */
	private static final double EARTHQUAKE_EDGE_PIXELS_PER_BLOCK = 5.0;
	/**
	 * Cap on the edge smoke count. From a radius of about 7.6 blocks up, every ring uses 240.
	 */
	private static final int EARTHQUAKE_EDGE_MOST_PIXELS = 240;
	/**
	 * Lightweight rings keep this share. A capped 240 becomes 120.
	 */
	private static final float EARTHQUAKE_EDGE_AFTERSHOCK_SHARE = 0.5f;
	/** How wide the band of smoke around the ring is. */
	private static final double EARTHQUAKE_EDGE_BAND_WIDTH = 0.7;
	/**
	 * Edge smoke starts at a random height between this value and EARTHQUAKE_EDGE_MAX_START_HEIGHT
	 * above each pixel's floor.
	 */
	private static final double EARTHQUAKE_EDGE_MIN_START_HEIGHT = 0.05;
	private static final double EARTHQUAKE_EDGE_MAX_START_HEIGHT = 0.3;
	/**
	 * Edge smoke drifts outward from the centre at a speed drawn between this value and
	 * EARTHQUAKE_EDGE_MAX_OUTWARD_SPEED.
	 */
	private static final double EARTHQUAKE_EDGE_MIN_OUTWARD_SPEED = 0.01;
	private static final double EARTHQUAKE_EDGE_MAX_OUTWARD_SPEED = 0.04;
	/**
	 * Upward speed of edge smoke lies between this value and EARTHQUAKE_EDGE_MAX_LIFT.
	 */
	private static final double EARTHQUAKE_EDGE_MIN_LIFT = 0.008;
	private static final double EARTHQUAKE_EDGE_MAX_LIFT = 0.03;
	/**
	 * Per-tick drag on edge smoke.
	 */
	private static final double EARTHQUAKE_EDGE_DRAG = 0.90;
	/**
	 * Edge smoke stops rising this far above its floor.
	 */
	private static final double EARTHQUAKE_EDGE_MAX_HEIGHT = 0.9;
	/** The whole rim appears within this many ticks. */
	private static final float EARTHQUAKE_EDGE_SPREAD_TICKS = 3;
	/**
	 * Base life of edge smoke, jittered to 19–30 ticks.
	 */
	private static final int EARTHQUAKE_EDGE_LIFE_TICKS = 24;
	/**
	 * Edge smoke never goes above this alpha.
	 */
	private static final float EARTHQUAKE_EDGE_PEAK_ALPHA = 0.55f;
	/** This share of the ring uses single pixels; the rest are 2x2. */
	private static final float EARTHQUAKE_EDGE_SMALL_PIXEL_SHARE = 0.5f;

	/**
	 * Arguments in CrackStarLook order: 7 rays plus up to 2 more, lengths of 0.7 plus up to 0.9, a
	 * pixel every 0.12 blocks, 0.06 sideways wobble, and 0.3 radians of angle jitter. Next come
	 * 0.25 ticks of spread per pixel, hot pixels at 0.045 and dark pixels at 0.04, hot life 7 and
	 * dark life 60 ticks, and a dark hold of 0.6. The core, hot and dark palettes are the
	 * landing's core, ember and crack-dark colours.
	 */
	private static final CrackStarLook HEROS_LANDING_CRACKS = new CrackStarLook(7, 2, 0.7, 0.9, 0.12, 0.06, 0.3,
			0.25f, 0.045f, 0.04f, 7, 60, 0.6f,
			HEROS_LANDING_CORE_COLORS, HEROS_LANDING_EMBER_COLORS, HEROS_LANDING_CRACK_DARK_COLORS);

	// -- fire nova ------------------------------------------------------------------------------

	public static final int[] FIRE_RING_COLORS = { 0xFFF3A1, 0xFFD23F, 0xFF8A1F, 0xE0461F };
	/**
	 * Flash pixels at the fire nova's centre.
	 */
	private static final int[] FIRE_FLASH_COLORS = { 0xFFF3A1, 0xFFD23F };
	/**
	 * Scorch marks left on the floor the fire ring covers.
	 */
	private static final int[] FIRE_SCORCH_COLORS = { 0x7A2410, 0xA8381A, 0x4A1A0E };
	/**
	 * Smoke palette shared by the fire nova's smoke, its smoke wave and spawnSmokeWisp.
	 */
	private static final int[] FIRE_SMOKE_COLORS = { 0x5C5550, 0x3E3A37, 0x77706A };
	/**
	 * Flash pixel count, each lying flat within FIRE_FLASH_RADIUS of the centre.
	 */
	private static final int FIRE_FLASH_PIXELS = 22;
	/**
	 * Flash pixels land at a random distance up to this value, which crowds them toward the
	 * centre.
	 */
	private static final double FIRE_FLASH_RADIUS = 0.45;
	/**
	 * Flash pixels lie just above the ring pixels' 0.03.
	 */
	private static final float FIRE_FLASH_HEIGHT_ABOVE_FLOOR = 0.035f;
	/**
	 * Embers launched with the fire ring, before scaled.
	 */
	private static final int FIRE_EMBER_COUNT = 170;
	/**
	 * Embers stay below this height above the ring's floor.
	 */
	private static final double FIRE_EMBER_MAX_HEIGHT = 0.5;
	/**
	 * Base ember life, jittered to 10–18 ticks.
	 */
	private static final int FIRE_EMBER_LIFE_TICKS = 14;
	/**
	 * Embers start this far above the floor.
	 */
	private static final double FIRE_EMBER_START_HEIGHT = 0.06;
	/**
	 * Downward pull per tick on fire embers.
	 */
	private static final double FIRE_EMBER_GRAVITY = 0.006;
	/**
	 * Ember lift is drawn between 0.01 and this value.
	 */
	private static final double FIRE_EMBER_MAX_LIFT_SPEED = 0.07;
	/**
	 * Scorch pixels placed at random under the ring.
	 */
	private static final int FIRE_SCORCH_COUNT = 300;
	/**
	 * Base scorch life, jittered to 32–48 ticks, so scorch marks outlast the ring.
	 */
	private static final int FIRE_SCORCH_LIFE_TICKS = 40;
	/**
	 * Scorch marks never go above this alpha.
	 */
	private static final float FIRE_SCORCH_PEAK_ALPHA = 0.90f;
	/**
	 * Passed to withHold for scorch pixels.
	 */
	private static final float FIRE_SCORCH_HOLD = 0.35f;
	/**
	 * Smoke pixels rising from random points the ring has covered.
	 */
	private static final int FIRE_SMOKE_COUNT = 80;
	/**
	 * Floor smoke stops this far above its floor point.
	 */
	private static final double FIRE_SMOKE_MAX_HEIGHT = 0.20;
	/**
	 * Floor smoke starts this far above its floor point. The smoke wave starts at the same height.
	 */
	private static final double FIRE_SMOKE_START_HEIGHT = 0.05;
	/**
	 * Per-tick drag on floor smoke.
	 */
	private static final double FIRE_SMOKE_DRAG = 0.98;
	/**
	 * Peak alpha shared by all fire smoke and smoke wisps.
	 */
	private static final float FIRE_SMOKE_PEAK_ALPHA = 0.55f;
	/** A second, slower ring of smoke following the fire ring. */
	private static final int FIRE_SMOKE_WAVE_PIXELS = 110;
	/** Share of the ring's speed: the smoke stays behind the front. */
	private static final double FIRE_SMOKE_WAVE_MIN_SPEED_SHARE = 0.70;
	/**
	 * With the ring's drag and tick count, distance grows in proportion to starting speed. Smoke
	 * launched at 70–95% of the ring's speed therefore covers 70–95% of its travel in the same
	 * time.
	 */
	private static final double FIRE_SMOKE_WAVE_MAX_SPEED_SHARE = 0.95;
	/**
	 * Smoke wave lift is drawn between 0.01 and this value.
	 */
	private static final double FIRE_SMOKE_WAVE_MAX_LIFT_SPEED = 0.03;
	/**
	 * Ceiling for the smoke wave above the ring's floor.
	 */
	private static final double FIRE_SMOKE_WAVE_MAX_HEIGHT = 0.45;
	/**
	 * Each smoke wave pixel waits a random 0 to 2 ticks, so the smoke ring comes out ragged.
	 */
	private static final double FIRE_SMOKE_WAVE_MAX_DELAY_TICKS = 2;
	/**
	 * Base smoke wave life, jittered to 22–35 ticks.
	 */
	private static final int FIRE_SMOKE_WAVE_LIFE_TICKS = 28;

	// -- frost nova -----------------------------------------------------------------------------

	private static final WaveShape FROST_WAVE = new WaveShape(14, 0.88, 6, 140);
	/**
	 * Passed to FloorCloudPatch.rollOutBehind, together with FROST_FLOOR_FADE_TICKS, for the frost
	 * cloud left behind the ring.
	 */
	private static final int FROST_FLOOR_HOLD_TICKS = 10;
	private static final int FROST_FLOOR_FADE_TICKS = 24;

	/**
	 * Shared ice palette, used by the frost ring and by the glacial shatter's shards and chips.
	 */
	static final int[] ICE_COLORS = { 0xFFFFFF, 0xE3F7FF, 0xA9E6FF, 0x62CBF2 };

	/**
	 * Fixed radius for a glacial prison break. The prisoner's box sets only the burst point.
	 */
	private static final float PRISON_BREAK_RADIUS = 2.0f;

	/**
	 * Rime palette for rime pixels and the glacial shatter's settled pixels.
	 */
	static final int[] RIME_COLORS = { 0xFFFFFF, 0xD4F2FF, 0x9ADCF5 };

	/**
	 * Palette for falling snow.
	 */
	static final int[] SNOW_COLORS = { 0xFFFFFF, 0xE3F7FF };

	/**
	 * Pixels in a rime streak. The side branch grows from the middle step, index 4 / 2 = 2, and is
	 * 2 pixels long.
	 */
	private static final int FROST_RIME_STREAK_LENGTH = 4;
	/**
	 * Chance that a streak grows its side branch.
	 */
	private static final double FROST_RIME_BRANCH_CHANCE = 0.5;
	/**
	 * The branch turns this many radians, left or right at random, away from the streak.
	 */
	private static final double FROST_RIME_BRANCH_ANGLE = 0.9;
	/**
	 * 1.5 Minecraft pixels between rime pixels, about 0.094 blocks.
	 */
	private static final double FROST_RIME_PIXEL_SPACING = MINECRAFT_PIXEL * 1.5;
	/**
	 * Each step of a streak appears 0.6 ticks after the one before. The branch's two pixels come
	 * 1.8 and 2.4 ticks after the streak's own arrival.
	 */
	private static final float FROST_RIME_GROW_TICKS_PER_PIXEL = 0.6f;
	/**
	 * Base rime life, jittered to 27–37 ticks.
	 */
	private static final int FROST_RIME_LIFE_TICKS = 32;
	/**
	 * Passed to withHold for rime pixels.
	 */
	private static final float FROST_RIME_HOLD = 0.5f;
	/**
	 * Peak alpha of rime pixels.
	 */
	private static final float FROST_RIME_PEAK_ALPHA = 0.95f;
	/**
	 * Snow pixels at a full frost cast, before the cast share and scaled.
	 */
	private static final int FROST_SNOW_COUNT = 50;
	/**
	 * Snow starts between 40% and 100% of this height above its floor point.
	 */
	private static final double FROST_SNOW_START_HEIGHT = 0.6;
	/**
	 * Snow waits only 60% of the ring's arrival time at its point. At a point the front reaches
	 * after 10 ticks, snow starts falling at tick 6, so it is already coming down as the ring
	 * passes.
	 */
	private static final float FROST_SNOW_DELAY_SHARE_OF_ARRIVAL = 0.6f;
	/**
	 * Passed to withHold for snow.
	 */
	private static final float SNOW_HOLD = 0.5f;
	/** Lucky Frost Nova casts half the pixels. */
	private static final float LUCKY_FROST_NOVA_SHARE_OF_CAST = 0.5f;

	// -- shatters -------------------------------------------------------------------------------

	private static final int SHATTER_PIXELS = 80;
	/**
	 * Ticks over which a shard, started at full shatter speed, covers the burst radius.
	 */
	private static final int SHATTER_TRAVEL_TICKS = 6;
	/**
	 * Per-tick drag on shards; ringSpeed uses it to set the shard speed.
	 */
	private static final double SHATTER_DRAG = 0.78;
	/**
	 * Shards start this far out from the burst point, so they never begin on top of it.
	 */
	private static final double SHATTER_START_DISTANCE = 0.5;
	private static final int SHATTER_CHIPS = 15;
	private static final double SHATTER_CHIP_HEIGHT = 0.45;
	/**
	 * Downward pull per tick on chips. It also sets their hop speed through v = sqrt(2gh).
	 */
	private static final double SHATTER_CHIP_GRAVITY = 0.02;
	/**
	 * Chips start this far out from the burst point, 0.1 above the floor.
	 */
	private static final double SHATTER_CHIP_START_DISTANCE = 0.4;
	private static final int SHATTER_RIME_PIXELS = 20;
	private static final int SHATTER_RIME_LIFE_TICKS = 30;
	/**
	 * Passed to withHold for settled shatter pixels.
	 */
	private static final float SHATTER_RIME_HOLD = 0.6f;
	/**
	 * Settled pixels lie at least this far out, so none sit right on the burst point. The outer
	 * limit comes from the look.
	 */
	private static final double SHATTER_SETTLE_MIN_DISTANCE = 0.45;

	/**
	 * A shatter's look: the colours of its flying shards, hopping chips and settled pixels, with
	 * their counts, the chips' hop, and the settled pixels' reach and life.
	 */
	public record ShatterLook(int[] shardColors, int[] chipColors, int[] settleColors, int shardPixels,
			int chips, double chipHeight, double chipSidewaysScale, int settlePixels, double settleMaxDistance,
			int settleLifeTicks, boolean bigSettlePixels) {
	}

	/**
	 * A raised wall: columns around the ring, rows stacked upward with their alpha running from
	 * bottom to top, and the share of pixels kept.
	 */
	public record WallShape(int columns, int rows, double rowHeight, int riseTicks,
			float bottomAlpha, float topAlpha, float keepShare, float hold, int visibleTicks) {
	}

	/**
	 * In ShatterLook order: ice shards and chips with rime settled pixels, 80 shards, 15 chips
	 * hopping about 0.45 blocks at sideways scale 1.0, and 20 settled pixels reaching 0.8 blocks
	 * and living 30 ticks. Every settled pixel is a single pixel.
	 */
	private static final ShatterLook GLACIAL_SHATTER_LOOK = new ShatterLook(
			ICE_COLORS, ICE_COLORS, RIME_COLORS, 80, 15, 0.45, 1.0, 20, 0.8, 30, false);

	// -- fire wall ------------------------------------------------------------------------------

	private static final double WALL_START_HEIGHT = 0.03;
	/**
	 * Every wall pixel is drawn at this size.
	 */
	private static final int WALL_PIXELS = 2;

	/**
	 * In WallShape order: 110 columns of 4 rows 0.125 apart, rising in 5 ticks, with alpha from
	 * 0.9 at the bottom to 0.3 at the top. About 70% of pixels are kept, the hold is 0.45, and
	 * each pixel is visible for 17 ticks.
	 */
	private static final WallShape FIRE_WALL = new WallShape(110, 4, 0.125, 5, 0.9f, 0.3f,
			0.7f, 0.45f, 17);
	/** The wall's upper rows. */
	private static final int[] FIRE_WALL_TOP_COLORS = { 0xFF8A1F, 0xE0461F, 0xFFD23F };

	// -- toxic ----------------------------------------------------------------------------------

	private static final WaveShape TOXIC_CLOUD_WAVE = new WaveShape(12, 0.85, 6, 170);
	/**
	 * Passed to rollOutBehind, together with TOXIC_FLOOR_FADE_TICKS, for the toxic cloud.
	 */
	private static final int TOXIC_FLOOR_HOLD_TICKS = 14;
	private static final int TOXIC_FLOOR_FADE_TICKS = 26;
	/**
	 * Shared toxic palette for the cloud ring, the expanding poison ring and the toxic shatter's
	 * shards.
	 */
	static final int[] TOXIC_COLORS = { 0xD6FF5C, 0xA6F23F, 0x6FD62E };
	/**
	 * Stain colours for spawnToxicStainPixel and the toxic shatter's settled pixels.
	 */
	static final int[] TOXIC_STAIN_COLORS = { 0x2F7D1E, 0x3E9824, 0x1E5414 };
	/**
	 * Bubble colours for toxic bubbles, catalyst droplets and the toxic shatter's chips.
	 */
	static final int[] TOXIC_BUBBLE_COLORS = { 0xC8FF4A, 0x9BEA36, 0xE8FFB0 };
	/**
	 * Base life of a cloud stain, through CLOUD_STAIN.
	 */
	static final int TOXIC_STAIN_LIFE_TICKS = 34;
	static final float TOXIC_STAIN_HOLD = 0.5f;
	static final float TOXIC_STAIN_PEAK_ALPHA = 0.85f;
	/**
	 * A bubble pops into this many pixels, plus two more for each extra pixel of bubble size.
	 */
	private static final int TOXIC_POP_PIXELS = 3;
	/**
	 * Outward speed of pop pixels.
	 */
	private static final double TOXIC_POP_SPEED = 0.03;
	/**
	 * Bubbles start this far above the floor.
	 */
	private static final double TOXIC_BUBBLE_START_HEIGHT = 0.04;
	/**
	 * Peak alpha of every bubble.
	 */
	private static final float TOXIC_BUBBLE_PEAK_ALPHA = 0.95f;
	/**
	 * Passed to withFadeIn for bubbles.
	 */
	private static final float TOXIC_BUBBLE_FADE_IN = 0.15f;
	/**
	 * Passed to withHold for bubbles.
	 */
	private static final float TOXIC_BUBBLE_HOLD = 0.9f;
	/**
	 * Ticks a bubble lives beyond its rise. spawnBubble also subtracts this from the maximum life
	 * to get the longest allowed rise.
	 */
	private static final int TOXIC_BUBBLE_EXTRA_LIFE_TICKS = 6;

	/**
	 * Heal palette for the heal ring, its floor pixels and its motes.
	 */
	static final int[] HEAL_COLORS = { 0xFFE0F2, 0xFFA8DC, 0xF670DB, 0xD94FB5 };
	/**
	 * Fear palette for the repelling taunt ring.
	 */
	static final int[] FEAR_COLORS = { 0x8A4FD6, 0x5B2A9E, 0x2B0070, 0x14002E };
	/**
	 * Wisp colours for the repelling taunt.
	 */
	static final int[] FEAR_WISP_COLORS = { 0x8A4FD6, 0x5B2A9E, 0x2B0070 };
	static final int[] FEAR_SHADOW_COLORS = { 0x5B2A9E, 0x2B0070, 0x14002E };
	static final int[] BLOOD_COLORS = { 0xC4302A, 0xA5201D, 0x6E1210 };
	static final int[] EMBER_COLORS = { 0xFFD24A, 0xFFAA33, 0xFF7A1F };
	/**
	 * Taunt ring and ember colours.
	 */
	private static final int[] TAUNT_COLORS = { 0xFF6B5C, 0xE0301F, 0x9E1A12 };
	/**
	 * Heal motes start this far above the floor.
	 */
	private static final double HEAL_MOTE_START_HEIGHT = 0.05;
	/**
	 * Heal motes stop rising this far above their floor.
	 */
	private static final double HEAL_MOTE_MAX_HEIGHT = 0.35;
	/**
	 * Per-tick drag on heal motes.
	 */
	private static final double HEAL_MOTE_DRAG = 0.97;
	/**
	 * Base heal mote life, jittered to 19–29 ticks.
	 */
	private static final int HEAL_MOTE_LIFE_TICKS = 24;
	/**
	 * Passed to withFadeIn for heal motes.
	 */
	private static final float HEAL_MOTE_FADE_IN = 0.2f;
	/**
	 * Fixed heal ring radius. spawnRing starts it 0.3 out (a fifth of 1.5, which is under 0.35)
	 * and runs it 1.2 blocks, inside the tuned 5, so the shape is not stretched.
	 */
	private static final float HEAL_BURST_RADIUS = 1.5f;
	/**
	 * Heal ring: 6 ticks at drag 0.8, 4 fade ticks and 60 pixels.
	 */
	private static final WaveShape HEAL_BURST_WAVE = new WaveShape(6, 0.8, 4, 60);
	/**
	 * Flat heal pixels placed at random under the ring.
	 */
	private static final int HEAL_BURST_PIXELS = 32;
	/**
	 * Life of a flat heal pixel, with no jitter.
	 */
	private static final int HEAL_BURST_PIXEL_LIFE_TICKS = 20;
	/**
	 * Passed to withHold for flat heal pixels.
	 */
	private static final float HEAL_BURST_PIXEL_HOLD = 0.3f;
	/**
	 * Heal motes rising from under the ring.
	 */
	private static final int HEAL_BURST_MOTES = 8;

	/**
	 * Taunt ring: 6 ticks at drag 0.8, 4 fade ticks and 120 pixels.
	 */
	private static final WaveShape TAUNT_WAVE = new WaveShape(6, 0.8, 4, 120);
	/**
	 * Ring shape for the repelling taunt, chosen when repel is true.
	 */
	private static final WaveShape TAUNT_REPEL_WAVE = new WaveShape(6, 0.8, 4, 120);
	/**
	 * Embers thrown out by a plain taunt.
	 */
	private static final int TAUNT_EMBERS = 20;
	/**
	 * Wisps thrown out by a repelling taunt.
	 */
	private static final int TAUNT_REPEL_WISPS = 20;
	/**
	 * Taunt embers and wisps stay below this height above the ring's floor.
	 */
	private static final double TAUNT_EXTRA_MAX_HEIGHT = 0.3;

	/**
	 * Arcane ring: 6 ticks at drag 0.8, 4 fade ticks and 90 pixels. The warp arrival ring uses the
	 * same shape.
	 */
	private static final WaveShape ARCANE_WAVE = new WaveShape(6, 0.8, 4, 90);

	/**
	 * Take-off ring: only 3 travel ticks at a strong drag of 0.62, so it snaps out fast, and 200
	 * pixels.
	 */
	private static final WaveShape MEGA_JUMP_TAKEOFF_WAVE = new WaveShape(3, 0.62, 2, 200);
	/**
	 * Palette for the take-off ring and streaks.
	 */
	private static final int[] MEGA_JUMP_COLORS = { 0xFFFFFF, 0xE2C6FF, 0xA66BFF, 0x7433E0 };
	/** Rising streaks around the take-off point. */
	private static final int MEGA_JUMP_STREAKS = 7;
	/**
	 * Pixels per streak. They start 0.35, 0.26, 0.17 and 0.08 above the floor and rise together as
	 * a short line.
	 */
	private static final int MEGA_JUMP_STREAK_PIXELS = 4;
	/** Blocks between pixels in a streak. */
	private static final double MEGA_JUMP_STREAK_PIXEL_SPACING = 0.09;
	/**
	 * Height above the floor of a streak's top pixel.
	 */
	private static final double MEGA_JUMP_STREAK_START_HEIGHT = 0.35;
	/**
	 * Streaks start between this value and MEGA_JUMP_STREAK_MAX_DISTANCE from the feet.
	 */
	private static final double MEGA_JUMP_STREAK_MIN_DISTANCE = 0.8;
	private static final double MEGA_JUMP_STREAK_MAX_DISTANCE = 1.5;
	/** Rise speed of a streak, in blocks per tick. */
	private static final double MEGA_JUMP_STREAK_MIN_SPEED = 0.45;
	/**
	 * Upper bound on a streak's rise speed.
	 */
	private static final double MEGA_JUMP_STREAK_MAX_SPEED = 0.7;
	/**
	 * Base streak life, jittered to 6–10 ticks and shared by every pixel of one streak.
	 */
	private static final int MEGA_JUMP_STREAK_LIFE_TICKS = 8;

	/**
	 * Arcane palette for the arcane ring, its motes and the warp effects.
	 */
	private static final int[] ARCANE_COLORS = { 0xF6C8FF, 0xDA8CFF, 0xB05CF2, 0x7F37D6 };
	/**
	 * Motes rising from under the arcane ring.
	 */
	private static final int ARCANE_MOTE_COUNT = 20;
	/**
	 * Arcane motes stop rising this far above their floor.
	 */
	private static final double ARCANE_MOTE_MAX_HEIGHT = 0.45;
	/**
	 * Base arcane mote life, jittered to 13–19 ticks.
	 */
	private static final int ARCANE_MOTE_LIFE_TICKS = 16;
	/**
	 * Arcane motes start this far above the floor.
	 */
	private static final double ARCANE_MOTE_START_HEIGHT = 0.05;
	/**
	 * Per-tick drag on arcane motes.
	 */
	private static final double ARCANE_MOTE_DRAG = 0.95;
	/**
	 * Passed to withFadeIn for arcane motes.
	 */
	private static final float ARCANE_MOTE_FADE_IN = 0.15f;

	/**
	 * Pixels in the gathering ring at the warp's departure point, before scaled.
	 */
	private static final int WARP_DEPARTURE_PIXELS = 28;
	/**
	 * Fixed pixel count for the arrival ring, used in place of ARCANE_WAVE's own 90.
	 */
	private static final int WARP_ARRIVAL_RING_PIXELS = 48;
	/** The trail's pixel count scales with the path length. */
	private static final double WARP_TRAIL_PIXELS_PER_BLOCK = 1.5;
	/**
	 * Base life of trail pixels, jittered to 11–17 ticks.
	 */
	private static final int WARP_TRAIL_LIFE_TICKS = 14;
	/**
	 * Trail pixels never go above this alpha.
	 */
	private static final float WARP_TRAIL_PEAK_ALPHA = 0.8f;
	/**
	 * Trail pixels lie flat this far above their floor.
	 */
	private static final float WARP_TRAIL_HEIGHT_ABOVE_FLOOR = 0.02f;
	/**
	 * Each trail pixel shifts up to this far on both horizontal axes from its point on the line.
	 */
	private static final double WARP_TRAIL_SIDEWAYS_SPREAD = 0.12;

	/** The toxic shatter: many chunky pixels, high hopping chips, wide settle. */
	private static final ShatterLook TOXIC_SHATTER_LOOK = new ShatterLook(
			TOXIC_COLORS, TOXIC_BUBBLE_COLORS, TOXIC_STAIN_COLORS, 140, 40, 0.9, 1.6, 50, 1.6, 40, true);

	/**
	 * Pale toxic flash colours with the first toxic colour, used for the catalyst ring.
	 */
	private static final int[] TOXIC_FLASH_COLORS = { 0xF2FFD0, TOXIC_COLORS[0] };
	/**
	 * Longest life a poison bubble may have. spawnBubble makes it rise within 20 - 6 = 14 ticks.
	 */
	private static final int POISON_BUBBLE_MAX_LIFE_TICKS = 20;
	/**
	 * Longest life an ember bubble may have, so it rises within 20 ticks.
	 */
	private static final int EMBER_BUBBLE_MAX_LIFE_TICKS = 26;
	/**
	 * Base smoke wisp life, jittered to 24–36 ticks.
	 */
	private static final int SMOKE_WISP_LIFE_TICKS = 30;
	/**
	 * Wisp rise speed lies between this value and SMOKE_WISP_MAX_RISE_SPEED.
	 */
	private static final double SMOKE_WISP_MIN_RISE_SPEED = 0.012;
	private static final double SMOKE_WISP_MAX_RISE_SPEED = 0.022;
	/**
	 * Wisps drift sideways by up to this much per tick on each horizontal axis.
	 */
	private static final double SMOKE_WISP_DRIFT_SPEED = 0.003;

	/**
	 * Life, hold and peak alpha of a toxic stain pixel.
	 */
	record StainLook(int lifeTicks, float hold, float peakAlpha) {
	}

	/**
	 * Standard stain used by the single-look overload of spawnToxicStainPixel.
	 */
	private static final StainLook CLOUD_STAIN = new StainLook(
			TOXIC_STAIN_LIFE_TICKS, TOXIC_STAIN_HOLD, TOXIC_STAIN_PEAK_ALPHA);
	/** A poisoned mob's small, short-lived stain. */
	static final StainLook POISONED_MOB_STAIN = new StainLook(12, 0.2f, 0.7f);

	/**
	 * Catalyst ring: 5 ticks at drag 0.78, 4 fade ticks and 60 pixels.
	 */
	private static final WaveShape CATALYST_WAVE = new WaveShape(5, 0.78, 4, 60);
	/**
	 * Poison bubbles rising from the mob's footprint.
	 */
	private static final int CATALYST_BUBBLES = 30;
	/**
	 * Droplets hopping off the mob.
	 */
	private static final int CATALYST_DROPLETS = 24;
	/**
	 * Downward pull per tick on catalyst droplets. It also sets their hop speed.
	 */
	private static final double CATALYST_DROPLET_GRAVITY = 0.025;
	/**
	 * The catalyst ring radius is the mob width times this. A mob 1.4 wide gets a 2.24-block ring.
	 */
	private static final double CATALYST_RING_RADIUS_PER_WIDTH = 1.6;
	/**
	 * Smallest catalyst ring radius. A mob 0.6 wide would get 0.96 from the width rule and gets
	 * 1.4 instead.
	 */
	private static final double CATALYST_MIN_RING_RADIUS = 1.4;

	// -- starbursts -----------------------------------------------------------------------------

	private static final WaveShape RESONANCE_WAVE = new WaveShape(6, 0.78, 6, 140);
	private static final int[] RESONANCE_CORE_COLORS = { 0xFFFFFF, 0xF7FEE7, 0xECFCCB };
	static final int[] RESONANCE_COLORS = { 0xD9F99D, 0xBEF264, 0xA3E635, 0x86EFAC, 0xBBF7D0 };
	private static final int[] RESONANCE_DEEP_COLORS = { 0x84CC16, 0x4ADE80, 0x22C55E, 0x65A30D, 0x16A34A };
	/**
	 * Rays per starburst, before scaled. Each ray is RESONANCE_PIXELS_PER_RAY pixels long.
	 */
	private static final int RESONANCE_RAYS = 22;
	/**
	 * Pixels per ray. Pixel i stops at i/10 of the ray's reach, so together they draw a line.
	 */
	private static final int RESONANCE_PIXELS_PER_RAY = 10;
	/**
	 * Ticks over which each ray pixel covers its share of the reach.
	 */
	private static final int RESONANCE_RAY_TRAVEL_TICKS = 6;
	/**
	 * Drag shared by ray and shell pixels.
	 */
	private static final double RESONANCE_RAY_DRAG = 0.80;
	/**
	 * Upward bias in randomBurstDirection. It applies to every caller of that method, including
	 * beam drift and glow balls.
	 */
	private static final double RESONANCE_RAY_UPWARD_BIAS = 0.35;
	/**
	 * Base ray pixel life, jittered to 10–16 ticks.
	 */
	private static final int RESONANCE_RAY_LIFE_TICKS = 13;
	/**
	 * Passed to withHold for ray pixels.
	 */
	private static final float RESONANCE_RAY_HOLD = 0.4f;
	/**
	 * Pixels in the starburst's bright core ball.
	 */
	private static final int RESONANCE_CORE_PIXELS = 34;
	/**
	 * Radius of the core ball.
	 */
	private static final double RESONANCE_CORE_RADIUS = 0.35;
	/**
	 * Base life of core pixels, jittered to 5–7 ticks.
	 */
	private static final int RESONANCE_CORE_LIFE_TICKS = 6;
	/**
	 * Pixels in the dimmer halo ball around the core.
	 */
	private static final int RESONANCE_HALO_PIXELS = 26;
	/**
	 * Radius of the halo ball.
	 */
	private static final double RESONANCE_HALO_RADIUS = 0.80;
	/**
	 * Base life of halo pixels, jittered to 7–11 ticks.
	 */
	private static final int RESONANCE_HALO_LIFE_TICKS = 9;
	/**
	 * Halo pixels never go above this alpha.
	 */
	private static final float RESONANCE_HALO_ALPHA = 0.4f;
	/**
	 * Single pixels flung in every direction.
	 */
	private static final int RESONANCE_SHELL_PIXELS = 70;
	/**
	 * Ticks over which each shell pixel covers 50–90% of the radius.
	 */
	private static final int RESONANCE_SHELL_TRAVEL_TICKS = 7;
	/**
	 * Glitter pixels that rise and then fall.
	 */
	private static final int RESONANCE_GLITTER_PIXELS = 46;
	/**
	 * Downward pull per tick on glitter.
	 */
	private static final double RESONANCE_GLITTER_GRAVITY = 0.012;
	/**
	 * Base glitter life, jittered to 18–34 ticks.
	 */
	private static final int RESONANCE_GLITTER_LIFE_TICKS = 26;
	/**
	 * Afterglow pixels on the floor under the ring.
	 */
	private static final int RESONANCE_AFTERGLOW_PIXELS = 50;

	/** A starburst's palette: its core, its body and its deep colours. */
	public record StarburstLook(int[] coreColors, int[] colors, int[] deepColors) {
	}

	/**
	 * Core palette for the lightning starburst.
	 */
	static final int[] LIGHTNING_CORE_COLORS = { 0xFFFFFF, 0xFFFDE7, 0xFEF9C3 };
	/**
	 * Body palette for the lightning starburst.
	 */
	static final int[] LIGHTNING_COLORS = { 0xFDE047, 0xFACC15, 0xFFF176, 0xFEF08A };
	/**
	 * Deep palette for the lightning starburst.
	 */
	static final int[] LIGHTNING_DEEP_COLORS = { 0xEAB308, 0xCA8A04, 0xF59E0B };
	/**
	 * Ring colours passed to ChampionAuraParticles.spawnBlast by spawnShockwave.
	 */
	private static final int[] SHOCKWAVE_RING_COLORS = { 0xFFFFFF, 0xFEF9C3, 0xFFF176, 0x7DF9FF };
	/**
	 * Ring pixel count passed to spawnBlast.
	 */
	private static final int SHOCKWAVE_RING_PIXELS = 90;
	/**
	 * Passed to spawnBlast as its flat share.
	 */
	private static final float SHOCKWAVE_RING_FLAT_SHARE = 0.85f;
	/**
	 * Starburst look used by spawnRailResonance.
	 */
	private static final StarburstLook RESONANCE_LOOK = new StarburstLook(RESONANCE_CORE_COLORS, RESONANCE_COLORS, RESONANCE_DEEP_COLORS);
	/**
	 * Starburst look used by spawnStaticBloom.
	 */
	private static final StarburstLook STATIC_BLOOM_LOOK = new StarburstLook(LIGHTNING_CORE_COLORS, LIGHTNING_COLORS, LIGHTNING_DEEP_COLORS);
	private static final int[] ISKALLIUM_CORE_COLORS = { 0xFFFFFF, 0xF2FFD0, 0xC9FF78 };
	private static final int[] ISKALLIUM_COLORS = { 0x9AFF15, 0x88F000, 0x7CE400 };
	private static final int[] ISKALLIUM_DEEP_COLORS = { 0x73DB00, 0x4D9400, 0x283E1A };
	/**
	 * Starburst look used by spawnIskalliumBurst.
	 */
	private static final StarburstLook ISKALLIUM_BURST_LOOK = new StarburstLook(
			ISKALLIUM_CORE_COLORS, ISKALLIUM_COLORS, ISKALLIUM_DEEP_COLORS);
	/**
	 * In ShatterLook order: iskallium body-coloured shards, core-coloured chips and deep-coloured
	 * settled pixels, 60 shards, 16 chips hopping about 0.7, and 20 single settled pixels reaching
	 * 1.0 and living 30 ticks.
	 */
	private static final ShatterLook ISKALLIUM_SHARDS_LOOK = new ShatterLook(
			ISKALLIUM_COLORS, ISKALLIUM_CORE_COLORS, ISKALLIUM_DEEP_COLORS, 60, 16, 0.7, 1.0, 20, 1.0, 30, false);

	/**
	 * One palette for every part of the glass cannon shatter.
	 */
	private static final int[] GLASS_COLORS = { 0xFFFFFF, 0xE8F6FF, 0xC9ECFF, 0xA9DDF5 };

	/**
	 * Glass cannon shatter: 40 shards, 12 chips hopping about 0.5, and 10 settled pixels reaching
	 * 0.8 and living 20 ticks.
	 */
	private static final ShatterLook GLASS_CANNON_SHARDS_LOOK = new ShatterLook(
			GLASS_COLORS, GLASS_COLORS, GLASS_COLORS,
			40, 12, 0.5, 1.0, 10, 0.8, 20, false);

	private static final int[] BONE_DUST_COLORS = { 0xF2EDE1, 0xD9D2C1, 0xBDB5A3 };

	/** Bone impact dust: small and short. */
	private static final ShatterLook BONE_DUST_LOOK = new ShatterLook(
			BONE_DUST_COLORS, BONE_DUST_COLORS, BONE_DUST_COLORS, 14, 4, 0.4, 0.8, 6, 0.5, 16, false);

	/**
	 * Fixed burst radius for bone dust; only the struck point varies.
	 */
	private static final float BONE_DUST_RADIUS = 0.5f;
	/**
	 * Base afterglow life, jittered to 18–26 ticks.
	 */
	private static final int RESONANCE_AFTERGLOW_LIFE_TICKS = 22;
	/**
	 * Afterglow pixels never go above this alpha.
	 */
	private static final float RESONANCE_AFTERGLOW_ALPHA = 0.6f;

	// -- beam glow ------------------------------------------------------------------------------

	/** A beam's glow pixels: core, glow and halo palettes, their life, and the share kept. */
	public record BeamGlow(int[] coreColors, int[] glowColors, int[] haloColors, int lifeTicks, float keepShare) {
	}

	/**
	 * Rail beam glow: every call makes a pixel (keep share 1.0), and pixels have a base life of 14
	 * ticks.
	 */
	public static final BeamGlow RAIL_GLOW = new BeamGlow(
			new int[] { 0xFFFFFF, 0xF7FEE7, 0xECFCCB, 0xD9F99D },
			new int[] { 0xBEF264, 0xA3E635, 0x86EFAC, 0x74F105, 0x4ADE80 },
			new int[] { 0x84CC16, 0x22C55E, 0x65A30D, 0x4ADE80 },
			14, 1.0f);

	/**
	 * Arcane beam glow: 80% of calls make a pixel, with a base life of 10 ticks. spawnArcaneMelt
	 * also uses its palettes.
	 */
	public static final BeamGlow ARCANE_BEAM_GLOW = new BeamGlow(
			new int[] { 0xFFFFFF, 0xFDF0FF, 0xF6C8FF, 0xFFD6F5 },
			new int[] { 0xE879F9, 0xDA8CFF, 0xC084FC, 0xF472B6, 0xB05CF2 },
			new int[] { 0x7F37D6, 0xA21CAF, 0x6D28D9, 0xC026D3 },
			10, 0.8f);

	/** Share of glow pixels drawn as core, then as glow; the rest are halo. */
	private static final float BEAM_CORE_SHARE = 0.35f;
	/**
	 * A pick of 0.35 or more but below 0.75 picks glow. Everything from 0.75 up, a quarter of all
	 * kept pixels, is halo.
	 */
	private static final float BEAM_GLOW_SHARE = 0.40f;
	/**
	 * Beam pixels drift at 30–100% of this speed, in the direction from randomBurstDirection.
	 */
	private static final double BEAM_DRIFT_SPEED = 0.012;
	/**
	 * Per-tick drag on all beam glow pixels.
	 */
	private static final double BEAM_DRAG = 0.90;
	/**
	 * Halo pixels never go above this alpha. Core and glow pixels have no cap set here.
	 */
	private static final float BEAM_HALO_ALPHA = 0.35f;
	/**
	 * Shared by every beamGlowPixel and spawnArcaneMelt call instead of a fresh random each call.
	 */
	private static final RandomSource BEAM_RANDOM = JavaRandom.ofNanoTime();

	// -- arcane melt ----------------------------------------------------------------------------

	private static final int[] ARCANE_MOLTEN_COLORS = { 0x86198F, 0xA21CAF, 0x6D28D9, 0xC026D3 };
	/**
	 * Each melt pixel waits a random 0 to 10 ticks, so pixels from calls made in a row overlap.
	 */
	private static final float ARCANE_MELT_PULSE_TICKS = 10f;
	/**
	 * Strength at zero ramp. Strength runs from this value to 1.0 as the ramp goes from 0 to 1.
	 */
	private static final float ARCANE_MELT_MIN_STRENGTH = 0.2f;

	/** The body size (width times height) at which the melt is drawn at its base pixel counts. */
	private static final double ARCANE_MELT_REFERENCE_BODY_AREA = 1.17;
	/**
	 * Upper bound on how many times larger a body can make the melt's pixel counts.
	 */
	private static final double ARCANE_MELT_MAX_SIZE_FACTOR = 6.0;
	/** The shimmer rising off the body. */
	private static final int ARCANE_MELT_SHIMMER_PIXELS = 27;
	/**
	 * Base rise speed of shimmer, scaled by 0.6–1.4.
	 */
	private static final double ARCANE_MELT_SHIMMER_RISE_SPEED = 0.035;
	/**
	 * Shimmer moves slightly outward from the body's middle.
	 */
	private static final double ARCANE_MELT_SHIMMER_OUTWARD_SPEED = 0.01;
	/**
	 * Base shimmer life, jittered to 10–16 ticks.
	 */
	private static final int ARCANE_MELT_SHIMMER_LIFE_TICKS = 13;
	/** Drips only start from this strength. */
	private static final float ARCANE_MELT_DRIPS_FROM_STRENGTH = 0.3f;
	/**
	 * Drip pixels at full strength and reference size.
	 */
	private static final int ARCANE_MELT_DRIP_PIXELS = 10;
	/**
	 * Downward pull per tick on drips.
	 */
	private static final double ARCANE_MELT_DRIP_GRAVITY = 0.006;
	/**
	 * Base drip life, jittered to 24–36 ticks.
	 */
	private static final int ARCANE_MELT_DRIP_LIFE_TICKS = 30;
	/**
	 * Puddle pixels at full strength and reference size.
	 */
	private static final int ARCANE_MELT_PUDDLE_PIXELS = 13;
	/**
	 * The puddle reaches this far past the body's half width.
	 */
	private static final double ARCANE_MELT_PUDDLE_SPREAD = 0.4;
	/**
	 * Base puddle life, jittered to 18–26 ticks.
	 */
	private static final int ARCANE_MELT_PUDDLE_LIFE_TICKS = 22;

	/**
	 * Never constructed; everything is static.
	 */
	private NovaWaveParticles() {
	}

	/**
	 * Passes this file's shockwave colours, pixel count and flat share to
	 * ChampionAuraParticles.spawnBlast, which draws the shockwave.
	 */
	public static void spawnShockwave(ClientLevel level, Vec3 center, float radius) {
		ChampionAuraParticles.spawnBlast(level, center, radius,
				SHOCKWAVE_RING_COLORS, SHOCKWAVE_RING_PIXELS, SHOCKWAVE_RING_FLAT_SHARE);
	}

	// ================================================================================== fire nova

	/**
	 * The fire ring with a raised wall of fire and a smoke ring behind it, a flash at the centre,
	 * flying embers, scorch marks and drifting smoke over the covered floor.
	 */
	public static void spawnFireNova(ClientLevel level, Vec3 center, float radius) {
		// One random for the whole nova, so the ring, wall, smoke and every loop below draw from a
		// single sequence.
		RandomSource random = JavaRandom.ofNanoTime();
		// The ring goes first because everything after it needs the returned wave's floor, speed,
		// start distance and arrival times.
		FloorWave wave = spawnRing(level, center, radius,
				FIRE_WAVE, FIRE_WAVE.ringPixels(), FIRE_RING_COLORS, random);
		// The wall is launched with the ring's speed and drag so it keeps pace with the front. The
		// ring palette colours its lower rows.
		spawnRaisedWall(level, wave, FIRE_WALL, FIRE_RING_COLORS, FIRE_WALL_TOP_COLORS, random);
		// The smoke wave follows at a lower speed from the same start distance.
		spawnSmokeWave(level, wave, random);

		// The flash at the centre.
		for (int i = scaled(FIRE_FLASH_PIXELS); i > 0; i--) {
			// Flash pixels lie at a random angle and distance, live 4–7 ticks, and show at once
			// (zero delay).
			double angle = random.nextDouble() * Math.PI * 2;
			double spread = random.nextDouble() * FIRE_FLASH_RADIUS;
			double x = center.f_82479_ + Math.cos(angle) * spread;
			double z = center.f_82481_ + Math.sin(angle) * spread;
			addOnFloor(new DelayedPixelParticle(level, x, wave.floorY(), z,
					0, 0, 0, 1, 0, 4 + random.nextInt(4),
					FIRE_FLASH_COLORS, random)
					.lyingFlat(FIRE_FLASH_HEIGHT_ABOVE_FLOOR).withPixels(2),
					x, wave.floorY(), z, random);
		}
		// Embers fly out with the ring, lift, and fall back under gravity.
		for (int i = scaled(FIRE_EMBER_COUNT); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Embers start at 75–105% of the ring's speed under the ring's drag. Before gravity
			// and height limits act, they travel the same share of the ring's distance, so they
			// end up spread around the front.
			double travelSpeed = wave.speed() * between(random, 0.75, 1.05);
			// Embers start at the ring's start distance, not at the centre, so they leave together
			// with the ring pixels.
			double x = center.f_82479_ + Math.cos(angle) * wave.startDistance();
			double z = center.f_82481_ + Math.sin(angle) * wave.startDistance();
			// The ring's floor height is used for every ember, not the floor under each one.
			// betweenHeights keeps them between 0.03 and 0.5 above it.
			addOnFloor(new DelayedPixelParticle(level, x, wave.floorY() + FIRE_EMBER_START_HEIGHT, z,
					Math.cos(angle) * travelSpeed, between(random, 0.01, FIRE_EMBER_MAX_LIFT_SPEED),
					Math.sin(angle) * travelSpeed, FIRE_WAVE.ringDrag(),
					0, lifeAround(random, FIRE_EMBER_LIFE_TICKS, 0.7, 1.3),
					FIRE_RING_COLORS, random)
					.withGravity(FIRE_EMBER_GRAVITY)
					.betweenHeights(wave.floorY() + LOWEST_FLOATING_HEIGHT, wave.floorY() + FIRE_EMBER_MAX_HEIGHT)
					.followingFloor(wave.floorY()),
					x, wave.floorY(), z, random);
		}
		// Scorch marks appear as the ring passes over each point.
		for (int i = scaled(FIRE_SCORCH_COUNT); i > 0; i--) {
			// Scorch points come from randomPointInside, which looks up the floor under each one.
			// Points with no floor found are dropped.
			FloorPoint point = wave.randomPointInside(level, random);
			if (point.hasFloor()) {
				// Using arrivalTicks as the delay makes each scorch mark appear when the ring's
				// front passes over it. About 70% of marks are single pixels and the rest are 2
				// pixels.
				addOnFloor(new DelayedPixelParticle(level, point.x(), point.floorY(), point.z(),
						0, 0, 0, 1, wave.arrivalTicks(point.shareOfDistance()),
						lifeAround(random, FIRE_SCORCH_LIFE_TICKS, 0.8, 1.2),
						FIRE_SCORCH_COLORS, random)
						.lyingFlat(FLOOR_PIXEL_HEIGHT).withPeakAlpha(FIRE_SCORCH_PEAK_ALPHA).withHold(FIRE_SCORCH_HOLD)
						.withPixels(random.nextFloat() < 0.7f ? 1 : 2),
						point, random);
			}
		}
		// Slow sparse smoke rising after the ring passes.
		for (int i = scaled(FIRE_SMOKE_COUNT); i > 0; i--) {
			// Smoke points are picked the same way as scorch points, and each smoke pixel also
			// waits for the front.
			FloorPoint point = wave.randomPointInside(level, random);
			if (point.hasFloor()) {
				// Smoke rises at 0.01–0.02 per tick, lives 20–32 ticks, and is held between 0.03
				// and 0.2 above its own floor point.
				addOnFloor(new DelayedPixelParticle(level, point.x(), point.floorY() + FIRE_SMOKE_START_HEIGHT, point.z(),
						0, between(random, 0.01, 0.02), 0, FIRE_SMOKE_DRAG,
						wave.arrivalTicks(point.shareOfDistance()), 20 + random.nextInt(13),
						FIRE_SMOKE_COLORS, random)
						.withPeakAlpha(FIRE_SMOKE_PEAK_ALPHA).withPixels(2)
						.betweenHeights(point.floorY() + LOWEST_FLOATING_HEIGHT, point.floorY() + FIRE_SMOKE_MAX_HEIGHT),
						point, random);
			}
		}
	}

	// -- ice nova -------------------------------------------------------------------------------

	public static void spawnFrostNova(ClientLevel level, Vec3 center, float radius) {
		// A full frost cast: every count at its base value.
		spawnFrostNova(level, center, radius, 1f);
	}

	/** Lucky Frost Nova: the same shapes with a share of the pixels. */
	public static void spawnLuckyFrostNova(ClientLevel level, Vec3 center, float radius) {
		// Same frost shapes with half the ring pixels and half the snow.
		spawnFrostNova(level, center, radius, LUCKY_FROST_NOVA_SHARE_OF_CAST);
	}

	/**
	 * shareOfFullCast scales only the ring pixel count and the snow count. At 0.5 the ring gets
	 * round(140 × 0.5) = 70 pixels and the snow gets 25, before scaled.
	 */
	private static void spawnFrostNova(ClientLevel level, Vec3 center, float radius, float shareOfFullCast) {
		// One random for the ring and the snow.
		RandomSource random = JavaRandom.ofNanoTime();
		FloorWave wave = spawnRing(level, center, radius,
				FROST_WAVE, Math.round(FROST_WAVE.ringPixels() * shareOfFullCast), ICE_COLORS, random);
		// The frost cloud patch rolls out behind the returned wave.
		FloorCloudPatch.rollOutBehind(level, wave, radius, EffectCloudLook.FROST, FROST_FLOOR_HOLD_TICKS, FROST_FLOOR_FADE_TICKS);
		// Snow falling onto the floor the ring has covered.
		for (int i = scaled(Math.round(FROST_SNOW_COUNT * shareOfFullCast)); i > 0; i--) {
			// Snow points come from randomPointInside, and points with no floor are skipped.
			FloorPoint point = wave.randomPointInside(level, random);
			if (point.hasFloor()) {
				// Each flake starts 0.24–0.6 above its floor, falls 0.012–0.02 per tick with up to
				// ±0.004 drift, has no drag, and lives 30–45 ticks. The upper bound is infinite,
				// so only the lower bound 0.02 above the floor applies.
				addOnFloor(new DelayedPixelParticle(level, point.x(),
						point.floorY() + FROST_SNOW_START_HEIGHT * between(random, 0.4, 1.0), point.z(),
						between(random, -0.004, 0.004), -between(random, 0.012, 0.02), between(random, -0.004, 0.004),
						1, wave.arrivalTicks(point.shareOfDistance()) * FROST_SNOW_DELAY_SHARE_OF_ARRIVAL,
						30 + random.nextInt(16), SNOW_COLORS, random)
						.withPixels(1).withHold(SNOW_HOLD)
						.betweenHeights(point.floorY() + SETTLED_HEIGHT, Double.POSITIVE_INFINITY),
						point, random);
			}
		}
	}

	/**
	 * One rime streak growing from {@code (baseX, baseZ)} along {@code direction}, with a chance
	 * of a short side branch halfway.
	 */
	static void spawnRimeStreakAt(ClientLevel level, double baseX, double floorY, double baseZ, double direction, float arrival, RandomSource random) {
		// The streak runs from the base point outward; step 0 lies on the base point itself.
		for (int step = 0; step < FROST_RIME_STREAK_LENGTH; step++) {
			// Step n sits n × 0.094 blocks from the base along the direction.
			double stepX = baseX + Math.cos(direction) * step * FROST_RIME_PIXEL_SPACING;
			double stepZ = baseZ + Math.sin(direction) * step * FROST_RIME_PIXEL_SPACING;
			// Each step shows 0.6 ticks after the previous one, so the streak grows outward from
			// the base.
			spawnRimePixel(level, stepX, floorY, stepZ, arrival + step * FROST_RIME_GROW_TICKS_PER_PIXEL, random);
			// Checked only at the middle step, so a streak has at most one branch.
			if (step == FROST_RIME_STREAK_LENGTH / 2 && random.nextDouble() < FROST_RIME_BRANCH_CHANCE) {
				// The branch turns 0.9 radians to one side at random.
				double branch = direction + (random.nextBoolean() ? -FROST_RIME_BRANCH_ANGLE : FROST_RIME_BRANCH_ANGLE);
				// The branch is half the streak's length, which is 2 pixels.
				int branchLength = FROST_RIME_STREAK_LENGTH / 2;
				for (int branchStep = 1; branchStep <= branchLength; branchStep++) {
					// Branch pixels continue the streak's timing. The first shows at step 3's
					// delay and the second at step 4's, one step after the streak's last pixel.
					spawnRimePixel(level,
							stepX + Math.cos(branch) * branchStep * FROST_RIME_PIXEL_SPACING,
							floorY,
							stepZ + Math.sin(branch) * branchStep * FROST_RIME_PIXEL_SPACING,
							arrival + (step + branchStep) * FROST_RIME_GROW_TICKS_PER_PIXEL, random);
				}
			}
		}
	}

	/**
	 * Rime pixels lie flat at RIME_HEIGHT_ABOVE_FLOOR on the floor height given, and appear after
	 * delayTicks.
	 */
	private static void spawnRimePixel(ClientLevel level, double x, double floorY, double z,
			float delayTicks, RandomSource random) {
		// Unlike most floor pixels here, rime goes through add, so keepForViewer never drops it.
		// Life is jittered to 27–37 ticks.
		add(new DelayedPixelParticle(level, x, floorY, z, 0, 0, 0, 1,
				delayTicks, lifeAround(random, FROST_RIME_LIFE_TICKS, 0.85, 1.15),
				RIME_COLORS, random)
				.lyingFlat(RIME_HEIGHT_ABOVE_FLOOR).withHold(FROST_RIME_HOLD).withPeakAlpha(FROST_RIME_PEAK_ALPHA).withPixels(1));
	}

	/** The broken prison's shards, burst from the prisoner's feet. */
	public static void spawnGlacialPrisonBreak(ClientLevel level, AABB prisoner) {
		// The prison break always bursts at PRISON_BREAK_RADIUS, with a fresh random. The
		// prisoner's box only decides the burst point.
		Vec3 feet = new Vec3(
				(prisoner.f_82288_ + prisoner.f_82291_) / 2, prisoner.f_82289_,
				(prisoner.f_82290_ + prisoner.f_82293_) / 2);
		spawnShatterBurst(level, feet, PRISON_BREAK_RADIUS, GLACIAL_SHATTER_LOOK, JavaRandom.ofNanoTime());
	}

	/**
	 * Same glacial look as the prison break, but the caller gives both the point and the radius.
	 */
	public static void spawnGlacialShatter(ClientLevel level, Vec3 feet, float radius) {
		spawnShatterBurst(level, feet, radius, GLACIAL_SHATTER_LOOK, JavaRandom.ofNanoTime());
	}

	/**
	 * Flat shards sliding outward over the floor, a handful of hopping chips, and settled pixels
	 * scattered around. Returns the floor height below {@code feet}.
	 */
	private static double spawnShatterBurst(ClientLevel level, Vec3 feet, float radius, ShatterLook look, RandomSource random) {
		// Every shard, chip and settle search below is measured from this one floor height under
		// the burst point.
		double floorY = FloorPlacement.floorBelow(level, feet);
		// The starting speed that carries a shard radius blocks in 6 ticks at drag 0.78. For
		// radius 2, 0.78^6 ≈ 0.225, so the speed is 2 × 0.22 / 0.775 ≈ 0.57 blocks per tick.
		double speed = ringSpeed(radius, SHATTER_TRAVEL_TICKS, SHATTER_DRAG);
		// Counting down from the scaled total, which is zero when the look's count is not
		// positive.
		for (int i = scaled(look.shardPixels()); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Shards start at 50–105% of that speed. After starting 0.5 out, they end between
			// about 0.5 + 0.5r and 0.5 + 1.05r from the burst point.
			double shardSpeed = speed * between(random, 0.5, 1.05);
			double x = feet.f_82479_ + Math.cos(angle) * SHATTER_START_DISTANCE;
			double z = feet.f_82481_ + Math.sin(angle) * SHATTER_START_DISTANCE;
			// Shards lie flat on the burst's floor, live 10–16 ticks, and slide with SHATTER_DRAG.
			addOnFloor(new DelayedPixelParticle(level, x, floorY, z,
					Math.cos(angle) * shardSpeed, 0, Math.sin(angle) * shardSpeed,
					SHATTER_DRAG, 0, 10 + random.nextInt(7), look.shardColors(), random)
					.lyingFlat(RING_HEIGHT_ABOVE_FLOOR).followingFloor(floorY),
					x, floorY, z, random);
		}
		for (int i = scaled(look.chips()); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Sideways chip speed is 0.03–0.08, times the look's scale. The toxic look's 1.6 makes
			// this 0.048–0.128.
			double sideways = between(random, 0.03, 0.08) * look.chipSidewaysScale();
			// Upward speed that reaches the chip height under the chip gravity.
			double hopSpeed = Math.sqrt(2 * SHATTER_CHIP_GRAVITY * look.chipHeight() * between(random, 0.6, 1.0));
			double x = feet.f_82479_ + Math.cos(angle) * SHATTER_CHIP_START_DISTANCE;
			double z = feet.f_82481_ + Math.sin(angle) * SHATTER_CHIP_START_DISTANCE;
			// Chips start 0.1 above the floor, have little drag (0.98), live 18–26 ticks, and are
			// stopped 0.03 above the burst's floor, with no ceiling.
			addOnFloor(new DelayedPixelParticle(level, x, floorY + 0.1, z,
					Math.cos(angle) * sideways, hopSpeed, Math.sin(angle) * sideways,
					0.98, 0, 18 + random.nextInt(9), look.chipColors(), random)
					.withGravity(SHATTER_CHIP_GRAVITY).withHold(0.5f).withPixels(2)
					.betweenHeights(floorY + LOWEST_FLOATING_HEIGHT, Double.POSITIVE_INFINITY)
					.followingFloor(floorY),
					x, floorY, z, random);
		}
		// Settled pixels lying on the floor around the burst.
		for (int i = scaled(look.settlePixels()); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Settle distance is uniform between 0.45 and the look's reach, so the pixels crowd
			// toward the inner edge of their ring.
			double distance = between(random, SHATTER_SETTLE_MIN_DISTANCE, look.settleMaxDistance());
			double x = feet.f_82479_ + Math.cos(angle) * distance;
			double z = feet.f_82481_ + Math.sin(angle) * distance;
			// Each settled pixel finds the floor near its own point, starting from the burst's
			// floor height. NaN means no floor there, and the pixel is skipped.
			double settleFloorY = FloorPlacement.floorNear(level, x, floorY, z);
			if (!Double.isNaN(settleFloorY)) {
				// Settled pixels appear at once, with no travel or delay.
				addOnFloor(new DelayedPixelParticle(level, x, settleFloorY, z,
						0, 0, 0, 1, 0, look.settleLifeTicks(), look.settleColors(), random)
						.lyingFlat(RIME_HEIGHT_ABOVE_FLOOR).withHold(SHATTER_RIME_HOLD)
						.withPixels(look.bigSettlePixels() && random.nextFloat() < 0.4f ? 2 : 1),
						x, settleFloorY, z, random);
			}
		}
		// The floor height found for the burst point. The callers in this file do not use it.
		return floorY;
	}

	// ------------------------------------------------------------------------ toxic grenades

	/** The grenade's burst: a toxic cloud ring with a shatter of toxic pixels. */
	public static void spawnToxicGrenade(ClientLevel level, Vec3 center, float radius) {
		// One random for both the cloud ring and the shatter.
		RandomSource random = JavaRandom.ofNanoTime();
		spawnToxicCloudBurst(level, center, radius, random);
		// The shatter uses the cloud's radius as its shard reach.
		spawnShatterBurst(level, center, radius, TOXIC_SHATTER_LOOK, random);
	}

	/**
	 * A toxic ring, with the toxic cloud patch rolling out behind it.
	 */
	private static void spawnToxicCloudBurst(ClientLevel level, Vec3 center, float radius, RandomSource random) {
		FloorWave wave = spawnRing(level, center, radius,
				TOXIC_CLOUD_WAVE, TOXIC_CLOUD_WAVE.ringPixels(), TOXIC_COLORS, random);
		FloorCloudPatch.rollOutBehind(level, wave, radius, EffectCloudLook.TOXIC, TOXIC_FLOOR_HOLD_TICKS, TOXIC_FLOOR_FADE_TICKS);
	}

	/** A lingering toxic cloud over the floor. */
	public static void spawnToxicPool(ClientLevel level, Vec3 center, float radius) {
		// A standing cloud patch with no ring; 100 and 40 are passed through to
		// FloorCloudPatch.linger.
		FloorCloudPatch.linger(level, center, radius, EffectCloudLook.TOXIC, 100, 40);
	}

	/**
	 * A flat toxic ring sized to the mob, bubbles rising from within its footprint, and droplets
	 * hopping off it and falling back to the floor.
	 */
	public static void spawnCatalystPop(ClientLevel level, Vec3 feet, float mobWidth) {
		RandomSource random = JavaRandom.ofNanoTime();
		// For example, a mob width of 1.0 gives max(1.4, 1.6) = 1.6 blocks.
		double ringRadius = Math.max(CATALYST_MIN_RING_RADIUS, mobWidth * CATALYST_RING_RADIUS_PER_WIDTH);
		// The ring uses the flash colours instead of the body colours, and its floor height also
		// sets the height for the bubbles and droplets.
		FloorWave wave = spawnRing(level, feet, ringRadius,
				CATALYST_WAVE, CATALYST_WAVE.ringPixels(), TOXIC_FLASH_COLORS, random);
		// Bubbles fill a disc of half the mob's width around its feet.
		double halfWidth = mobWidth / 2;
		for (int i = scaled(CATALYST_BUBBLES); i > 0; i--) {
			double spread = Math.sqrt(random.nextDouble()) * halfWidth; // even coverage across the footprint
			double angle = random.nextDouble() * Math.PI * 2;
			double x = feet.f_82479_ + Math.cos(angle) * spread;
			double z = feet.f_82481_ + Math.sin(angle) * spread;
			// Bubbles pop 0.5–1.8 above the floor, rise at 0.07–0.12, and wait 0, 1 or 2 ticks.
			// The extra pixel makes each bubble one size larger and gives it 5 pop pixels instead
			// of 3.
			spawnPoisonBubble(level, x, wave.floorY(), z,
					between(random, 0.5, 1.8), between(random, 0.07, 0.12), random.nextInt(3), 1, random);
		}
		for (int i = scaled(CATALYST_DROPLETS); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			double sideways = between(random, 0.06, 0.16);
			// Hop speed sqrt(2 × 0.025 × k) with k from 0.6 to 1.4, about 0.17 to 0.26 per tick.
			// This aims the droplets at peaks between 0.6 and 1.4 blocks above their start.
			double hopSpeed = Math.sqrt(2 * CATALYST_DROPLET_GRAVITY * between(random, 0.6, 1.4));
			// Droplets start a quarter of the mob's width out from its feet and 0.3 above the
			// floor.
			double x = feet.f_82479_ + Math.cos(angle) * halfWidth * 0.5;
			double z = feet.f_82481_ + Math.sin(angle) * halfWidth * 0.5;
			// Droplets live 18–25 ticks and are stopped 0.03 above the ring's floor.
			addOnFloor(new DelayedPixelParticle(level, x, wave.floorY() + 0.3, z,
					Math.cos(angle) * sideways, hopSpeed, Math.sin(angle) * sideways, 0.98, 0,
					18 + random.nextInt(8), TOXIC_BUBBLE_COLORS, random)
					.withGravity(CATALYST_DROPLET_GRAVITY).withHold(0.5f).withPixels(2)
					.betweenHeights(wave.floorY() + LOWEST_FLOATING_HEIGHT, Double.POSITIVE_INFINITY)
					.followingFloor(wave.floorY()),
					x, wave.floorY(), z, random);
		}
	}

	public static void spawnRailResonance(ClientLevel level, Vec3 center, float radius) {
		// Starburst in the resonance palettes.
		spawnStarburst(level, center, radius, RESONANCE_LOOK);
	}

	public static void spawnStaticBloom(ClientLevel level, Vec3 center, float radius) {
		// Starburst in the lightning palettes.
		spawnStarburst(level, center, radius, STATIC_BLOOM_LOOK);
	}

	public static void spawnIskalliumBurst(ClientLevel level, Vec3 chest, float radius) {
		// The starburst, a shard shatter from the same chest point and radius, and a flare that
		// IskalliumFlareParticle may or may not spawn. The shatter gets its own random.
		spawnStarburst(level, chest, radius, ISKALLIUM_BURST_LOOK);
		spawnShatterBurst(level, chest, radius, ISKALLIUM_SHARDS_LOOK, JavaRandom.ofNanoTime());
		IskalliumFlareParticle.spawnIfWorthSeeing(level, chest);
	}

	public static void spawnIskalliumSeed(ClientLevel level, Vec3 chest, float radius) {
		// Only the iskallium shards, with no starburst or flare.
		spawnShatterBurst(level, chest, radius, ISKALLIUM_SHARDS_LOOK, JavaRandom.ofNanoTime());
	}

	public static void spawnGlassCannonShatter(ClientLevel level, Vec3 crystals, float radius) {
		// Glass shards from the given point and radius.
		spawnShatterBurst(level, crystals, radius, GLASS_CANNON_SHARDS_LOOK, JavaRandom.ofNanoTime());
	}

	public static void spawnBoneDust(ClientLevel level, Vec3 struckPoint) {
		// Always the fixed bone dust radius.
		spawnShatterBurst(level, struckPoint, BONE_DUST_RADIUS, BONE_DUST_LOOK, JavaRandom.ofNanoTime());
	}

	/**
	 * A starburst:
	 * <ul>
	 *     <li><b>ring</b> -- a floor ring in the body colours;</li>
	 *     <li><b>rays</b> -- {@link #RESONANCE_RAYS} rays in random directions, core colours near the
	 *     centre and deep colours at the tips;</li>
	 *     <li><b>core</b> -- a bright ball at the centre with a dimmer halo around it;</li>
	 *     <li><b>shell</b> -- single pixels flung out in every direction;</li>
	 *     <li><b>glitter</b> -- slow pixels that rise, then fall under gravity;</li>
	 *     <li><b>afterglow</b> -- deep-coloured pixels on the floor the ring covered.</li>
	 * </ul>
	 */
	private static void spawnStarburst(ClientLevel level, Vec3 center, float radius, StarburstLook look) {
		// One random for the whole starburst. The ring goes first because the glitter and
		// afterglow need its floor.
		RandomSource random = JavaRandom.ofNanoTime();
		FloorWave wave = spawnRing(level, center, radius,
				RESONANCE_WAVE, RESONANCE_WAVE.ringPixels(), look.colors(), random);
		// Each ray picks its own direction and reach. All ten of its pixels start at the centre
		// with the same heading.
		for (int ray = scaled(RESONANCE_RAYS); ray > 0; ray--) {
			Vec3 direction = randomBurstDirection(random);
			// Reach is 75–110% of the radius, so ray lengths vary.
			double reach = radius * between(random, 0.75, 1.1);
			for (int index = 1; index <= RESONANCE_PIXELS_PER_RAY; index++) {
				// Pixel i gets the speed that covers i/10 of the reach in 6 ticks, so the ten
				// pixels end evenly spaced along the ray. For reach 2, pixel 5 is sized to travel
				// 1 block.
				double shareOfRay = (double) index / RESONANCE_PIXELS_PER_RAY;
				double speed = ringSpeed(reach * shareOfRay, RESONANCE_RAY_TRAVEL_TICKS, RESONANCE_RAY_DRAG);
				// Pixels 1–2 (share under 0.25) use core colours, 3–6 use body colours, and 7–10
				// use deep colours, so each ray runs from bright at the centre to deep at the tip.
				int[] colors = shareOfRay < 0.25 ? look.coreColors()
						: shareOfRay < 0.65 ? look.colors() : look.deepColors();
				// Ray pixels float in mid-air from the given centre, not the floor, and go through
				// add with no viewer filtering. Pixels 1–4 are 2 pixels and the rest are single
				// pixels.
				add(new DelayedPixelParticle(level, center.f_82479_, center.f_82480_, center.f_82481_,
						direction.f_82479_ * speed, direction.f_82480_ * speed, direction.f_82481_ * speed,
						RESONANCE_RAY_DRAG, 0, lifeAround(random, RESONANCE_RAY_LIFE_TICKS, 0.8, 1.2),
						colors, random).withHold(RESONANCE_RAY_HOLD).withPixels(shareOfRay < 0.5 ? 2 : 1));
			}
		}
		// The core ball is full alpha with 3-pixel pixels. The halo below is wider, at 0.4 alpha
		// with 4-pixel pixels.
		spawnGlowBall(level, center, RESONANCE_CORE_PIXELS, RESONANCE_CORE_RADIUS,
				RESONANCE_CORE_LIFE_TICKS, 1f, 3, look.coreColors(), random);
		spawnGlowBall(level, center, RESONANCE_HALO_PIXELS, RESONANCE_HALO_RADIUS,
				RESONANCE_HALO_LIFE_TICKS, RESONANCE_HALO_ALPHA, 4, look.colors(), random);
		// Shell pixels are sized to cover 50–90% of the radius in 7 ticks. Half use body colours
		// and half use deep colours, at 0.8 alpha.
		for (int i = scaled(RESONANCE_SHELL_PIXELS); i > 0; i--) {
			Vec3 direction = randomBurstDirection(random);
			double speed = ringSpeed(radius * between(random, 0.5, 0.9),
					RESONANCE_SHELL_TRAVEL_TICKS, RESONANCE_RAY_DRAG);
			add(new DelayedPixelParticle(level, center.f_82479_, center.f_82480_, center.f_82481_,
					direction.f_82479_ * speed, direction.f_82480_ * speed, direction.f_82481_ * speed,
					RESONANCE_RAY_DRAG, 0, lifeAround(random, RESONANCE_RAY_LIFE_TICKS, 0.7, 1.1),
					random.nextBoolean() ? look.colors() : look.deepColors(), random)
					.withPeakAlpha(0.8f).withPixels(1));
		}
		// Glitter pixels move at 0.08–0.2 with an extra 0.05 upward, have drag 0.93, wait 0–3
		// ticks, and gravity pulls them back down. About 30% use core colours.
		for (int i = scaled(RESONANCE_GLITTER_PIXELS); i > 0; i--) {
			Vec3 direction = randomBurstDirection(random);
			double speed = between(random, 0.08, 0.2);
			// The lower bound is the ring's floor plus 0.03, so falling glitter stops just above
			// the floor.
			add(new DelayedPixelParticle(level, center.f_82479_, center.f_82480_, center.f_82481_,
					direction.f_82479_ * speed, direction.f_82480_ * speed + 0.05, direction.f_82481_ * speed,
					0.93, (float) between(random, 0.0, 3), lifeAround(random, RESONANCE_GLITTER_LIFE_TICKS, 0.7, 1.3),
					random.nextFloat() < 0.3f ? look.coreColors() : look.colors(), random)
					.withGravity(RESONANCE_GLITTER_GRAVITY).withHold(0.5f).withPixels(1)
					.betweenHeights(wave.floorY() + LOWEST_FLOATING_HEIGHT, Double.POSITIVE_INFINITY));
		}
		// Afterglow lies on the floor under the ring and appears as the front passes, like fire
		// scorch marks.
		for (int i = scaled(RESONANCE_AFTERGLOW_PIXELS); i > 0; i--) {
			FloorPoint point = wave.randomPointInside(level, random);
			if (point.hasFloor()) {
				addOnFloor(new DelayedPixelParticle(level, point.x(), point.floorY(), point.z(),
						0, 0, 0, 1, wave.arrivalTicks(point.shareOfDistance()),
						lifeAround(random, RESONANCE_AFTERGLOW_LIFE_TICKS, 0.8, 1.2),
						look.deepColors(), random)
						.lyingFlat(FLOOR_PIXEL_HEIGHT).withPeakAlpha(RESONANCE_AFTERGLOW_ALPHA)
						.withHold(0.4f).withPixels(1),
						point, random);
			}
		}
	}

	/**
	 * One drifting glow pixel of a beam, or {@code null} when this one is skipped to keep only
	 * {@link BeamGlow#keepShare()} of them.
	 */
	public static Particle beamGlowPixel(ClientLevel level, double x, double y, double z, BeamGlow glow) {
		// The shared beam random, so the skips and picks run on from one call to the next.
		RandomSource random = BEAM_RANDOM;
		// With keepShare 1.0 a float below 1 always passes and nothing is skipped. With 0.8 about
		// one call in five returns null, so callers must expect null.
		if (random.nextFloat() >= glow.keepShare()) {
			return null;
		}
		// One draw chooses the tier: below 0.35 core, below 0.75 glow, otherwise halo.
		float pick = random.nextFloat();
		// Drift is a biased-up direction scaled to 0.0036–0.012 blocks per tick.
		Vec3 drift = randomBurstDirection(random).m_82490_(BEAM_DRIFT_SPEED * between(random, 0.3, 1.0));
		if (pick < BEAM_CORE_SHARE) {
			// Core pixels are single pixels and live 70–110% of the glow's life.
			return new DelayedPixelParticle(level, x, y, z, drift.f_82479_, drift.f_82480_, drift.f_82481_,
					BEAM_DRAG, 0, lifeAround(random, glow.lifeTicks(), 0.7, 1.1), glow.coreColors(), random)
					.withHold(0.3f).withPixels(1);
		}
		if (pick < BEAM_CORE_SHARE + BEAM_GLOW_SHARE) {
			// Glow pixels are 2 pixels and live 80–120% of the glow's life.
			return new DelayedPixelParticle(level, x, y, z, drift.f_82479_, drift.f_82480_, drift.f_82481_,
					BEAM_DRAG, 0, lifeAround(random, glow.lifeTicks(), 0.8, 1.2), glow.glowColors(), random)
					.withHold(0.3f).withPixels(2);
		}
		// Halo pixels drift twice as fast, are 3 pixels, live 90–130% of the glow's life, and are
		// capped at 0.35 alpha.
		return new DelayedPixelParticle(level, x, y, z, drift.f_82479_ * 2, drift.f_82480_ * 2, drift.f_82481_ * 2,
				BEAM_DRAG, 0, lifeAround(random, glow.lifeTicks(), 0.9, 1.3), glow.haloColors(), random)
				.withPeakAlpha(BEAM_HALO_ALPHA).withPixels(3);
	}

	/**
	 * The arcane beam melting a mob: shimmer rising off its body, drips running down once the
	 * beam is strong enough, and a puddle on the floor around it. Counts grow with the ramp and
	 * with the mob's size.
	 */
	public static void spawnArcaneMelt(ClientLevel level, LivingEntity target, float rampProgress) {
		// Shares the beam random with beamGlowPixel.
		RandomSource random = BEAM_RANDOM;
		// The ramp is held to [0, 1] and mapped to strength 0.2–1.0. A ramp of 0.5 gives 0.6.
		float strength = ARCANE_MELT_MIN_STRENGTH + 0.8f * Math.max(0f, Math.min(1f, rampProgress));
		double halfWidth = target.m_20205_() / 2.0;
		double height = target.m_20206_();
		// Body area relative to 1.17, held to at least 1 and at most 6. Width 1.4 and height 2.7
		// give 3.78 / 1.17 ≈ 3.2, so every count roughly triples.
		double sizeFactor = Math.max(1.0, Math.min(ARCANE_MELT_MAX_SIZE_FACTOR,
				target.m_20205_() * height / ARCANE_MELT_REFERENCE_BODY_AREA));
		Vec3 feet = target.m_20182_();
		// The floor search starts 0.1 above the feet. Drips stop on this floor, and puddle
		// searches start from it.
		double floorY = FloorPlacement.floorBelow(level, feet.m_82520_(0, 0.1, 0));
		// Both the shimmer and the drips draw from the arcane beam's palettes.
		BeamGlow glow = ARCANE_BEAM_GLOW;
		// Count is round(27 × strength × sizeFactor). At zero ramp on a reference body this is
		// round(5.4) = 5; at full strength it is 27.
		for (int i = scaled((int) Math.round(ARCANE_MELT_SHIMMER_PIXELS * strength * sizeFactor)); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			// Shimmer starts just inside or just outside the body's half width, at 85–105%.
			double surface = halfWidth * between(random, 0.85, 1.05);
			double rise = ARCANE_MELT_SHIMMER_RISE_SPEED * between(random, 0.6, 1.4);
			// The white-hot chance grows with strength, from 0.22 at the weakest to 0.50 at full.
			boolean whiteHot = random.nextFloat() < 0.15f + 0.35f * strength;
			// Shimmer starts at 15–100% of the body's height and is 2 pixels with probability
			// strength × 0.5.
			add(new DelayedPixelParticle(level, feet.f_82479_ + cos * surface,
					feet.f_82480_ + height * between(random, 0.15, 1.0), feet.f_82481_ + sin * surface,
					cos * ARCANE_MELT_SHIMMER_OUTWARD_SPEED, rise, sin * ARCANE_MELT_SHIMMER_OUTWARD_SPEED,
					0.96, random.nextFloat() * ARCANE_MELT_PULSE_TICKS,
					lifeAround(random, ARCANE_MELT_SHIMMER_LIFE_TICKS, 0.8, 1.25),
					whiteHot ? glow.coreColors() : glow.glowColors(), random)
					.withPeakAlpha(0.85f).withFadeIn(0.2f)
					.withPixels(random.nextFloat() < strength * 0.5f ? 2 : 1));
		}
		// Strength reaches 0.3 once the ramp passes 0.125, so drips begin only partway into the
		// ramp.
		if (strength >= ARCANE_MELT_DRIPS_FROM_STRENGTH) {
			for (int i = scaled((int) Math.round(ARCANE_MELT_DRIP_PIXELS * strength * sizeFactor)); i > 0; i--) {
				double angle = random.nextDouble() * Math.PI * 2;
				double surface = halfWidth * between(random, 0.9, 1.05);
				double x = feet.f_82479_ + Math.cos(angle) * surface;
				double z = feet.f_82481_ + Math.sin(angle) * surface;
				// Drips start at 50–95% of the body's height, fall under gravity from an initial
				// 0.01 per tick, and are stopped 0.02 above the found floor.
				add(new DelayedPixelParticle(level, x, feet.f_82480_ + height * between(random, 0.5, 0.95), z,
						0, -0.01, 0, 0.98, random.nextFloat() * ARCANE_MELT_PULSE_TICKS,
						lifeAround(random, ARCANE_MELT_DRIP_LIFE_TICKS, 0.8, 1.2),
						random.nextBoolean() ? glow.glowColors() : ARCANE_MOLTEN_COLORS, random)
						.withGravity(ARCANE_MELT_DRIP_GRAVITY).withHold(0.7f)
						.withPixels(random.nextFloat() < 0.4f ? 2 : 1)
						.betweenHeights(floorY + SETTLED_HEIGHT, Double.POSITIVE_INFINITY));
			}
		}
		// Puddle count grows with strength and size, like the shimmer.
		for (int i = scaled((int) Math.round(ARCANE_MELT_PUDDLE_PIXELS * strength * sizeFactor)); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Taking the square root of the draw spreads the puddle evenly over a disc of half
			// width + 0.4.
			double distance = Math.sqrt(random.nextDouble()) * (halfWidth + ARCANE_MELT_PUDDLE_SPREAD);
			double x = feet.f_82479_ + Math.cos(angle) * distance;
			double z = feet.f_82481_ + Math.sin(angle) * distance;
			// Each puddle pixel finds its own floor near the body's floor height and is skipped
			// where none is found.
			double puddleFloorY = FloorPlacement.floorNear(level, x, floorY, z);
			if (!Double.isNaN(puddleFloorY)) {
				// Puddle alpha is 0.2 + 0.6 × strength, from 0.32 at the weakest to 0.8 at full.
				addOnFloor(new DelayedPixelParticle(level, x, puddleFloorY, z, 0, 0, 0, 1,
						random.nextFloat() * ARCANE_MELT_PULSE_TICKS,
						lifeAround(random, ARCANE_MELT_PUDDLE_LIFE_TICKS, 0.8, 1.2),
						random.nextFloat() < 0.25f ? glow.glowColors() : ARCANE_MOLTEN_COLORS, random)
						.lyingFlat(FLOOR_PIXEL_HEIGHT).withPeakAlpha(0.2f + 0.6f * strength).withHold(0.4f)
						.withPixels(random.nextFloat() < 0.5f ? 2 : 1),
						x, puddleFloorY, z, random);
			}
		}
	}

	/** A still ball of pixels around {@code center}, evenly filled. */
	static void spawnGlowBall(ClientLevel level, Vec3 center, int pixels, double ballRadius, int lifeTicks,
			float peakAlpha, int pixelSize, int[] colors, RandomSource random) {
		// Still pixels at the given alpha and size, living 80–120% of lifeTicks.
		for (int i = scaled(pixels); i > 0; i--) {
			// The cube root of the draw spreads pixels evenly through the ball's volume. Without
			// it they would crowd toward the centre.
			Vec3 offset = randomBurstDirection(random).m_82490_(ballRadius * Math.cbrt(random.nextDouble()));
			add(new DelayedPixelParticle(level, center.f_82479_ + offset.f_82479_, center.f_82480_ + offset.f_82480_,
					center.f_82481_ + offset.f_82481_, 0, 0, 0, 1, 0,
					lifeAround(random, lifeTicks, 0.8, 1.2), colors, random)
					.withPeakAlpha(peakAlpha).withPixels(pixelSize));
		}
	}

	/** A random unit direction, biased upward. */
	static Vec3 randomBurstDirection(RandomSource random) {
		// y is drawn evenly over [-1, 1] and flat is the matching horizontal length, so (cos·flat,
		// y, sin·flat) would be a unit vector.
		double y = between(random, -1.0, 1.0);
		double angle = random.nextDouble() * Math.PI * 2;
		double flat = Math.sqrt(1 - y * y);
		// The y part is remapped to 0.65y + 0.35|y| before normalising. Upward y keeps its value
		// (0.5 stays 0.5), while downward y shrinks to 0.3 of itself (-0.5 becomes -0.15), so most
		// directions point up or sideways. At y = ±1, flat is 0 and the result is straight up or
		// straight down.
		return new Vec3(Math.cos(angle) * flat, y * 0.65 + RESONANCE_RAY_UPWARD_BIAS * Math.abs(y),
				Math.sin(angle) * flat).m_82541_();
	}

	// ------------------------------------------------------------------------ Hero's Landing

	/**
	 * The landing ring with a flash, a star of floor cracks, pulsing core pixels, embers and dust
	 * thrown up, and dust rising from the floor the ring covers.
	 */
	public static void spawnHerosLanding(ClientLevel level, Vec3 center, float radius) {
		// One random for the whole landing.
		RandomSource random = JavaRandom.ofNanoTime();
		FloorWave wave = spawnRing(level, center, radius,
				HEROS_LANDING_WAVE, HEROS_LANDING_WAVE.ringPixels(), HEROS_LANDING_RING_COLORS, random);
		// The flash and cracks are placed at the ring's floor height under the given centre.
		Vec3 floorCenter = new Vec3(center.f_82479_, wave.floorY(), center.f_82481_);
		spawnFlash(level, wave.floorY(), floorCenter, HEROS_LANDING_FLASH_PIXELS, HEROS_LANDING_FLASH_RADIUS,
				HEROS_LANDING_CORE_COLORS, random);
		// The crack star searches for its own floor from half a block above floorCenter.
		spawnCrackStar(level, floorCenter, HEROS_LANDING_CRACKS, random);
		// The core pulses float 0.35 above the floor.
		Vec3 core = floorCenter.m_82520_(0, HEROS_LANDING_CORE_HEIGHT, 0);
		for (int pulse = 0; pulse < HEROS_LANDING_CORE_PULSES; pulse++) {
			// Pulse delays are 0, 3 and 6 ticks, each a fresh ball of pixels.
			float delay = pulse * HEROS_LANDING_CORE_PULSE_GAP_TICKS;
			for (int i = scaled(HEROS_LANDING_CORE_PIXELS); i > 0; i--) {
				// The cube root fills the core ball evenly, as in spawnGlowBall.
				Vec3 offset = randomBurstDirection(random).m_82490_(HEROS_LANDING_CORE_RADIUS * Math.cbrt(random.nextDouble()));
				add(new DelayedPixelParticle(level, core.f_82479_ + offset.f_82479_, core.f_82480_ + offset.f_82480_,
						core.f_82481_ + offset.f_82481_, 0, 0, 0, 1, delay,
						lifeAround(random, HEROS_LANDING_CORE_LIFE_TICKS, 0.8, 1.2),
						HEROS_LANDING_CORE_COLORS, random).withPixels(2));
			}
		}
		// One ceiling for both the embers and the thrown dust.
		double cloudTop = wave.floorY() + HEROS_LANDING_CLOUD_MAX_HEIGHT;
		for (int i = scaled(HEROS_LANDING_EMBERS); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			double speed = between(random, HEROS_LANDING_EMBER_MIN_SPEED, HEROS_LANDING_EMBER_MAX_SPEED);
			// Embers start at the exact landing point, 0.2 above the floor, fly out at 0.05–0.16
			// with lift 0.02–0.09, and are held between 0.03 and 1.1 above the floor.
			addOnFloor(new DelayedPixelParticle(level, center.f_82479_, wave.floorY() + HEROS_LANDING_EMBER_START_HEIGHT,
					center.f_82481_, Math.cos(angle) * speed,
					between(random, HEROS_LANDING_EMBER_MIN_LIFT, HEROS_LANDING_EMBER_MAX_LIFT),
					Math.sin(angle) * speed, HEROS_LANDING_EMBER_DRAG,
					random.nextFloat() * HEROS_LANDING_CLOUD_SPAWN_SPREAD_TICKS,
					lifeAround(random, HEROS_LANDING_EMBER_LIFE_TICKS, 0.7, 1.2),
					HEROS_LANDING_EMBER_COLORS, random)
					.withGravity(HEROS_LANDING_EMBER_GRAVITY)
					.betweenHeights(wave.floorY() + LOWEST_FLOATING_HEIGHT, cloudTop)
					.followingFloor(wave.floorY()),
					center.f_82479_, wave.floorY(), center.f_82481_, random);
		}
		for (int i = scaled(HEROS_LANDING_DUST); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Thrown dust starts within 0.55 blocks of the centre and moves outward from there at
			// a fixed speed.
			double start = random.nextDouble() * 0.55;
			double x = center.f_82479_ + Math.cos(angle) * start;
			double z = center.f_82481_ + Math.sin(angle) * start;
			// Dust waits 0–4 ticks and starts 0.1–0.45 above the floor. It has no gravity, so it
			// only drifts and fades.
			addOnFloor(new DelayedPixelParticle(level, x,
					wave.floorY() + between(random, HEROS_LANDING_DUST_MIN_HEIGHT, HEROS_LANDING_DUST_MAX_HEIGHT), z,
					Math.cos(angle) * HEROS_LANDING_DUST_SPEED, between(random, 0.0, HEROS_LANDING_DUST_MAX_LIFT),
					Math.sin(angle) * HEROS_LANDING_DUST_SPEED, HEROS_LANDING_DUST_DRAG,
					random.nextFloat() * HEROS_LANDING_CLOUD_SPAWN_SPREAD_TICKS,
					lifeAround(random, HEROS_LANDING_DUST_LIFE_TICKS, 0.8, 1.2),
					HEROS_LANDING_DUST_COLORS, random)
					.withPeakAlpha(HEROS_LANDING_DUST_ALPHA).withPixels(2)
					.betweenHeights(wave.floorY() + LOWEST_FLOATING_HEIGHT, cloudTop),
					x, wave.floorY(), z, random);
		}
		// Ring dust starts 0.03 above each floor point and lifts off when the front arrives.
		for (int i = scaled(HEROS_LANDING_RING_DUST); i > 0; i--) {
			FloorPoint point = wave.randomPointInside(level, random);
			if (point.hasFloor()) {
				// Ring dust is held between 0.03 and 0.6 above its own floor point.
				addOnFloor(new DelayedPixelParticle(level, point.x(), point.floorY() + LOWEST_FLOATING_HEIGHT, point.z(),
						0, between(random, HEROS_LANDING_RING_DUST_MIN_LIFT, HEROS_LANDING_RING_DUST_MAX_LIFT), 0,
						HEROS_LANDING_DUST_DRAG, wave.arrivalTicks(point.shareOfDistance()),
						lifeAround(random, HEROS_LANDING_RING_DUST_LIFE_TICKS, 0.8, 1.2),
						HEROS_LANDING_DUST_COLORS, random)
						.withPeakAlpha(HEROS_LANDING_DUST_ALPHA)
						.withPixels(random.nextFloat() < 0.6f ? 1 : 2)
						.betweenHeights(point.floorY() + LOWEST_FLOATING_HEIGHT,
								point.floorY() + HEROS_LANDING_RING_DUST_MAX_HEIGHT),
						point, random);
			}
		}
	}

	/** A band of smoke rising around a ring of {@code radius}; lightweight rings use fewer pixels. */
	public static void spawnEarthquakeEdge(ClientLevel level, Vec3 center, float radius, float delayTicks,
			boolean lightweight) {
		// No floor under the centre means no edge at all.
		double floorY = FloorPlacement.floorBelow(level, center.m_82520_(0, CRACK_FLOOR_SEARCH_LIFT, 0));
		if (Double.isNaN(floorY)) {
			return;
		}
		// A fresh random for each edge.
		RandomSource random = JavaRandom.ofNanoTime();
		// Example: radius 4 gives round(2π × 4 × 5) = 126. Radius 10 would give 314, held at 240.
		int ringPixels = Math.min(EARTHQUAKE_EDGE_MOST_PIXELS,
				(int) Math.round(Math.PI * 2 * radius * EARTHQUAKE_EDGE_PIXELS_PER_BLOCK));
		if (lightweight) {
			// Lightweight rings halve the count, so 126 becomes 63.
			ringPixels = Math.round(ringPixels * EARTHQUAKE_EDGE_AFTERSHOCK_SHARE);
		}
		for (int i = scaled(ringPixels); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Distance is radius ± 0.35, a band 0.7 wide centred on the ring.
			double distance = radius + (random.nextDouble() - 0.5) * EARTHQUAKE_EDGE_BAND_WIDTH;
			double x = center.f_82479_ + Math.cos(angle) * distance;
			double z = center.f_82481_ + Math.sin(angle) * distance;
			// Each pixel finds its own floor near the centre's floor height and is skipped where
			// none is found.
			double pixelFloorY = FloorPlacement.floorNear(level, x, floorY, z);
			if (!Double.isNaN(pixelFloorY)) {
				double outwardSpeed = between(random, EARTHQUAKE_EDGE_MIN_OUTWARD_SPEED, EARTHQUAKE_EDGE_MAX_OUTWARD_SPEED);
				// Smoke drifts slightly outward and upward. Its delay is the caller's delayTicks
				// plus 0–3 ticks, so the whole rim appears within 3 ticks of the given delay.
				addOnFloor(new DelayedPixelParticle(level, x,
						pixelFloorY + between(random, EARTHQUAKE_EDGE_MIN_START_HEIGHT, EARTHQUAKE_EDGE_MAX_START_HEIGHT), z,
						Math.cos(angle) * outwardSpeed, between(random, EARTHQUAKE_EDGE_MIN_LIFT, EARTHQUAKE_EDGE_MAX_LIFT),
						Math.sin(angle) * outwardSpeed, EARTHQUAKE_EDGE_DRAG,
						delayTicks + random.nextFloat() * EARTHQUAKE_EDGE_SPREAD_TICKS,
						lifeAround(random, EARTHQUAKE_EDGE_LIFE_TICKS, 0.8, 1.25),
						EARTHQUAKE_EDGE_SMOKE_COLORS, random)
						.withPeakAlpha(EARTHQUAKE_EDGE_PEAK_ALPHA)
						.withPixels(random.nextFloat() < EARTHQUAKE_EDGE_SMALL_PIXEL_SHARE ? 1 : 2)
						.betweenHeights(pixelFloorY + LOWEST_FLOATING_HEIGHT, pixelFloorY + EARTHQUAKE_EDGE_MAX_HEIGHT),
						x, pixelFloorY, z, random);
			}
		}
	}

	/**
	 * Cracks spreading out from {@code strike} across the floor: each ray lays a bright pixel and a
	 * longer-lived dark pixel per step, and stops where the floor ends.
	 */
	static void spawnCrackStar(ClientLevel level, Vec3 strike, CrackStarLook look, RandomSource random) {
		// The search starts half a block above the strike point. Without a floor there, no cracks
		// are drawn.
		double floorY = FloorPlacement.floorBelow(level, strike.m_82520_(0, CRACK_FLOOR_SEARCH_LIFT, 0));
		if (Double.isNaN(floorY)) {
			return;
		}
		// nextInt is exclusive, so this gives minRays to minRays + extraRays. The landing's look
		// gives 7 to 9 rays.
		int rays = look.minRays() + random.nextInt(look.extraRays() + 1);
		double startAngle = random.nextDouble() * Math.PI * 2;
		for (int ray = 0; ray < rays; ray++) {
			// Rays are evenly spaced from a random starting angle, then each is turned by up to
			// ±angleJitter/2. For the landing, that is ±0.15 radians.
			double angle = startAngle + ray * Math.PI * 2 / rays
					+ (random.nextDouble() - 0.5) * look.angleJitter();
			// The landing gives lengths of 0.7 to 1.6 blocks.
			double length = look.minRayLength() + random.nextDouble() * look.extraRayLength();
			// At least one step per ray. A 1.6-block ray with 0.12 steps gives (int) 13.3 = 13.
			int pixels = Math.max(1, (int) (length / look.pixelStep()));
			// The bound is inclusive, so a ray draws pixels + 1 steps, starting with one on the
			// strike point itself.
			for (int pixel = 0; pixel <= pixels; pixel++) {
				double distance = pixel * look.pixelStep();
				// Each step shifts sideways from the ray by up to ±rayWobble, so the crack looks
				// jagged.
				double sideways = jitter(random, look.rayWobble());
				double x = strike.f_82479_ + Math.cos(angle) * distance - Math.sin(angle) * sideways;
				double z = strike.f_82481_ + Math.sin(angle) * distance + Math.cos(angle) * sideways;
				double pixelFloorY = FloorPlacement.floorNear(level, x, floorY, z);
				// The ray ends at its first step with no floor. Later steps are not tried even if
				// floor appears again further out.
				if (Double.isNaN(pixelFloorY)) {
					break;
				}
				// Steps appear one after another, each delayed by spreadTicksPerPixel. The last
				// step of a 13-step landing ray shows after 13 × 0.25 = 3.25 ticks.
				float delay = pixel * look.spreadTicksPerPixel();
				// Steps before pixels / 2 use core colours and the rest use hot colours, so the
				// crack runs from white-hot at the centre to hotter orange at the tip.
				addOnFloor(new DelayedPixelParticle(level, x, pixelFloorY, z, 0, 0, 0, 1, delay,
						look.hotLifeTicks(), pixel < pixels / 2 ? look.coreColors() : look.hotColors(), random)
						.lyingFlat(look.hotHeight()).withPixels(1),
						x, pixelFloorY, z, random);
				// A dark pixel under each hot pixel at the same point. It sits slightly lower
				// (0.04 below the hot 0.045) and lives much longer (60 ticks against 7), so the
				// crack's outline stays after the glow fades. Each of the two passes through
				// addOnFloor on its own, so one can be kept and the other dropped.
				addOnFloor(new DelayedPixelParticle(level, x, pixelFloorY, z, 0, 0, 0, 1, delay,
						look.darkLifeTicks(), look.darkColors(), random)
						.lyingFlat(look.darkHeight()).withHold(look.darkHold()).withPixels(1),
						x, pixelFloorY, z, random);
			}
		}
	}

	/** A crack star's rays, their jitter and timing, and its bright and dark pixels. */
	record CrackStarLook(int minRays, int extraRays, double minRayLength, double extraRayLength, double pixelStep,
			double rayWobble, double angleJitter, float spreadTicksPerPixel, float hotHeight, float darkHeight,
			int hotLifeTicks, int darkLifeTicks, float darkHold, int[] coreColors, int[] hotColors, int[] darkColors) {
	}

	/** A short flash of flat pixels on the floor around {@code center}. */
	private static void spawnFlash(ClientLevel level, double floorY, Vec3 center, int pixels, double flashRadius,
			int[] colors, RandomSource random) {
		// Flash pixels live 4–8 ticks at 2 pixels each, lying at 0.035 just above the ring.
		for (int i = scaled(pixels); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			double distance = random.nextDouble() * flashRadius;
			double x = center.f_82479_ + Math.cos(angle) * distance;
			double z = center.f_82481_ + Math.sin(angle) * distance;
			addOnFloor(new DelayedPixelParticle(level, x, floorY, z, 0, 0, 0, 1, 0, 4 + random.nextInt(5),
					colors, random).lyingFlat(0.035f).withPixels(2),
					x, floorY, z, random);
		}
	}

	/**
	 * A wall travelling out with the ring: columns around the ring, each with rows that rise to
	 * their own height, fading from the bottom alpha to the top alpha.
	 */
	private static void spawnRaisedWall(ClientLevel level, FloorWave wave, WallShape wall, int[] bottomColors,
			int[] topColors, RandomSource random) {
		// Columns are evenly spaced around the circle and scaled like any other count.
		int columns = scaled(wall.columns());
		// Rows use the ring's drag so their sideways travel and their rise slow down at the same
		// rate.
		double drag = wave.shape().ringDrag();
		for (int column = 0; column < columns; column++) {
			// Each column gets ±0.02 radians of jitter off its even spacing.
			double angle = Math.PI * 2 * column / columns + between(random, -0.02, 0.02);
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			double x = wave.centerX() + cos * wave.startDistance();
			double z = wave.centerZ() + sin * wave.startDistance();
			// Columns move at 98–102% of the ring's speed, staying on the front.
			double speed = wave.speed() * between(random, 0.98, 1.02);
			for (int row = 0; row < wall.rows(); row++) {
				// Each row is dropped when the draw exceeds keepShare. At 0.7 about three rows in
				// ten are missing, so the wall looks ragged.
				if (random.nextFloat() > wall.keepShare()) {
					continue;
				}
				// Row share runs from 0 at the bottom to 1 at the top. A single-row wall uses 0 so
				// it never divides by zero. With 4 rows the shares are 0, 1/3, 2/3 and 1.
				float rowShare = wall.rows() == 1 ? 0f : (float) row / (wall.rows() - 1);
				// Fire wall row tops are 0.155, 0.28, 0.405 and 0.53 above the floor.
				double rowTop = WALL_START_HEIGHT + (row + 1) * wall.rowHeight();
				// Each row starts at the wall's start height and is launched to cover its own row
				// height in riseTicks. The upper bound in betweenHeights then stops it at its row
				// top.
				double riseSpeed = ringSpeed(rowTop - WALL_START_HEIGHT, wall.riseTicks(), drag);
				// For the fire wall, alpha falls 0.9, 0.7, 0.5, 0.3 up the rows. Rows 0–1 (share
				// under 0.5) take the bottom colours and rows 2–3 take the top colours.
				addOnFloor(new DelayedPixelParticle(level, x, wave.floorY() + WALL_START_HEIGHT, z,
						cos * speed, riseSpeed, sin * speed, drag, 0, wall.visibleTicks(),
						rowShare < 0.5f ? bottomColors : topColors, random)
						.withPeakAlpha(wall.bottomAlpha() + (wall.topAlpha() - wall.bottomAlpha()) * rowShare)
						.withHold(wall.hold()).withPixels(WALL_PIXELS)
						.betweenHeights(wave.floorY() + LOWEST_FLOATING_HEIGHT, wave.floorY() + rowTop)
						.followingFloor(wave.floorY()),
						x, wave.floorY(), z, random);
			}
		}
	}

	/** A ring of smoke travelling slower than the ring it follows. */
	private static void spawnSmokeWave(ClientLevel level, FloorWave wave, RandomSource random) {
		// The smoke slows down at the ring's rate, so it keeps the same share of the ring's travel
		// all the way out.
		double drag = wave.shape().ringDrag();
		for (int i = scaled(FIRE_SMOKE_WAVE_PIXELS); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			// Speed is 70–95% of the ring's, so the smoke lags behind the front.
			double speed = wave.speed() * between(random, FIRE_SMOKE_WAVE_MIN_SPEED_SHARE, FIRE_SMOKE_WAVE_MAX_SPEED_SHARE);
			double x = wave.centerX() + cos * wave.startDistance();
			double z = wave.centerZ() + sin * wave.startDistance();
			// Smoke starts 0.05 above the floor, waits 0–2 ticks, lives 22–35 ticks, is 2 or 3
			// pixels, and is held between 0.03 and 0.45 above the floor.
			addOnFloor(new DelayedPixelParticle(level, x, wave.floorY() + FIRE_SMOKE_START_HEIGHT, z,
					cos * speed, between(random, 0.01, FIRE_SMOKE_WAVE_MAX_LIFT_SPEED), sin * speed, drag,
					(float) between(random, 0.0, FIRE_SMOKE_WAVE_MAX_DELAY_TICKS),
					lifeAround(random, FIRE_SMOKE_WAVE_LIFE_TICKS, 0.8, 1.25), FIRE_SMOKE_COLORS, random)
					.withPeakAlpha(FIRE_SMOKE_PEAK_ALPHA).withFadeIn(0.15f)
					.withPixels(random.nextFloat() < 0.5f ? 2 : 3)
					.betweenHeights(wave.floorY() + LOWEST_FLOATING_HEIGHT, wave.floorY() + FIRE_SMOKE_WAVE_MAX_HEIGHT)
					.followingFloor(wave.floorY()),
					x, wave.floorY(), z, random);
		}
	}

	/**
	 * A stain pixel with the standard cloud stain look.
	 */
	static void spawnToxicStainPixel(ClientLevel level, double x, double floorY, double z, float delayTicks,
			RandomSource random) {
		spawnToxicStainPixel(level, x, floorY, z, delayTicks, CLOUD_STAIN, random);
	}

	/**
	 * A flat stain at FLOOR_PIXEL_HEIGHT, with 60% single pixels and 40% 2-pixel ones. The look
	 * supplies its life, hold and peak alpha.
	 */
	static void spawnToxicStainPixel(ClientLevel level, double x, double floorY, double z, float delayTicks,
			StainLook look, RandomSource random) {
		addOnFloor(new DelayedPixelParticle(level, x, floorY, z, 0, 0, 0, 1, delayTicks,
				lifeAround(random, look.lifeTicks(), 0.8, 1.2), TOXIC_STAIN_COLORS, random)
				.lyingFlat(FLOOR_PIXEL_HEIGHT).withHold(look.hold()).withPeakAlpha(look.peakAlpha())
				.withPixels(random.nextFloat() < 0.6f ? 1 : 2),
				x, floorY, z, random);
	}

	/**
	 * With a maximum life of Integer.MAX_VALUE, the longest allowed rise in spawnBubble is huge,
	 * so the given rise speed is always kept as it is.
	 */
	static void spawnToxicBubble(ClientLevel level, double x, double floorY, double z, double popHeightAboveFloor,
			double riseSpeed, float delayTicks, RandomSource random) {
		spawnToxicBubble(level, x, floorY, z, popHeightAboveFloor, riseSpeed, delayTicks, 0, Integer.MAX_VALUE, random);
	}

	/**
	 * Poison bubbles must pop within 14 ticks of rising and add extraPixels to both the bubble's
	 * size and its pop.
	 */
	static void spawnPoisonBubble(ClientLevel level, double x, double floorY, double z, double popHeightAboveFloor,
			double riseSpeed, float delayTicks, int extraPixels, RandomSource random) {
		spawnToxicBubble(level, x, floorY, z, popHeightAboveFloor, riseSpeed, delayTicks, extraPixels,
				POISON_BUBBLE_MAX_LIFE_TICKS, random);
	}

	/**
	 * Ember bubbles in ember colours, with no delay or extra size, popping within 20 ticks of
	 * rising.
	 */
	static void spawnEmberBubble(ClientLevel level, double x, double floorY, double z, double popHeightAboveFloor,
			double riseSpeed, RandomSource random) {
		spawnBubble(level, x, floorY, z, popHeightAboveFloor, riseSpeed, 0, 0, EMBER_BUBBLE_MAX_LIFE_TICKS,
				EMBER_COLORS, random);
	}

	/**
	 * Drifting wisps in fire smoke colours that rise 0.012–0.022 per tick, drift up to ±0.003 on
	 * each horizontal axis, and live 24–36 ticks. They go through add, with no floor lookup.
	 */
	static void spawnSmokeWisp(ClientLevel level, double x, double y, double z, RandomSource random) {
		add(new DelayedPixelParticle(level, x, y, z,
				between(random, -SMOKE_WISP_DRIFT_SPEED, SMOKE_WISP_DRIFT_SPEED),
				between(random, SMOKE_WISP_MIN_RISE_SPEED, SMOKE_WISP_MAX_RISE_SPEED),
				between(random, -SMOKE_WISP_DRIFT_SPEED, SMOKE_WISP_DRIFT_SPEED), 0.98, 0,
				lifeAround(random, SMOKE_WISP_LIFE_TICKS, 0.8, 1.2), FIRE_SMOKE_COLORS, random)
				.withPeakAlpha(FIRE_SMOKE_PEAK_ALPHA).withFadeIn(0.2f).withPixels(1));
	}

	/**
	 * Toxic-coloured bubble with every setting passed through.
	 */
	private static void spawnToxicBubble(ClientLevel level, double x, double floorY, double z,
			double popHeightAboveFloor, double riseSpeed, float delayTicks, int extraPixels, int maxLifeTicks,
			RandomSource random) {
		spawnBubble(level, x, floorY, z, popHeightAboveFloor, riseSpeed, delayTicks, extraPixels, maxLifeTicks,
				TOXIC_BUBBLE_COLORS, random);
	}

	/**
	 * A bubble rising from the floor and popping at {@code popHeightAboveFloor}; it rises fast
	 * enough to pop within {@code maxLifeTicks}.
	 */
	private static void spawnBubble(ClientLevel level, double x, double floorY, double z, double popHeightAboveFloor,
			double riseSpeed, float delayTicks, int extraPixels, int maxLifeTicks, int[] colors, RandomSource random) {
		// The longest allowed rise is the maximum life minus the 6 ticks reserved after the pop,
		// and never below 1.
		int longestRiseTicks = Math.max(1, maxLifeTicks - TOXIC_BUBBLE_EXTRA_LIFE_TICKS);
		// The bubble's rise speed is raised if needed so it can reach the pop height in time. For
		// pop 1.0, rise 0.035 and max life 20, the floor speed is 1.0 / 14 ≈ 0.071, which replaces
		// 0.035.
		double speed = Math.max(riseSpeed, popHeightAboveFloor / longestRiseTicks);
		// Life is the rise time rounded up plus 6 ticks. In the same example, ceil(14.0) + 6 = 20.
		// For pop 0.3 at rise 0.035, life is ceil(8.57) + 6 = 15. The rise is counted from the
		// floor while the bubble starts 0.04 above it, so the pop height is reached within these
		// ticks.
		int lifeTicks = (int) Math.ceil(popHeightAboveFloor / speed) + TOXIC_BUBBLE_EXTRA_LIFE_TICKS;
		addOnFloor(new DelayedPixelParticle(level, x, floorY + TOXIC_BUBBLE_START_HEIGHT, z, 0, speed, 0, 1,
				delayTicks, lifeTicks, colors, random)
				.withPeakAlpha(TOXIC_BUBBLE_PEAK_ALPHA).withFadeIn(TOXIC_BUBBLE_FADE_IN).withHold(TOXIC_BUBBLE_HOLD)
				.withPixels((random.nextFloat() < 0.7f ? 2 : 1) + extraPixels)
				.poppingAt(floorY + popHeightAboveFloor,
						popPosition -> spawnToxicPop(level, popPosition, floorY,
								TOXIC_POP_PIXELS + extraPixels * 2, colors, random)),
				x, floorY, z, random);
	}

	private static void spawnToxicPop(ClientLevel level, Vec3 popPosition, double floorY, int popPixels, int[] colors,
			RandomSource random) {
		// Pop pixels go through add without scaled, so the pop count is the same at every particle
		// setting.
		for (int i = 0; i < popPixels; i++) {
			double angle = random.nextDouble() * Math.PI * 2;
			// Pop pixels scatter outward at 0.03, move vertically by -0.005 to 0.02, have drag
			// 0.8, live 4–6 ticks, and stop 0.02 above the floor.
			add(new DelayedPixelParticle(level, popPosition.f_82479_, popPosition.f_82480_, popPosition.f_82481_,
					Math.cos(angle) * TOXIC_POP_SPEED, between(random, -0.005, 0.02), Math.sin(angle) * TOXIC_POP_SPEED,
					0.8, 0, 4 + random.nextInt(3), colors, random)
					.withPixels(1)
					.betweenHeights(floorY + SETTLED_HEIGHT, Double.POSITIVE_INFINITY));
		}
	}

	// ------------------------------------------------------------------------ gateways and bands

	private static final int[] GATEWAY_COLORS = { 0xE9C8FF, 0xC084FC, 0xA855F7, 0x8B5CF6 };
	/**
	 * Body colours of the mana band.
	 */
	private static final int[] MANA_WAVE_COLORS = { 0x39B9FF, 0x448DFA, 0x635AE0, 0x394AB5 };
	/**
	 * Crest colours of the mana band, also used for its sparks.
	 */
	private static final int[] MANA_CREST_COLORS = { 0xE6FDFF, 0xB5F5FF, 0x62D5FF };
	/**
	 * Colours of the mana band's wake pixels on the floor.
	 */
	private static final int[] MANA_WAKE_COLORS = { 0x5365D5, 0x304C98, 0x243867 };
	/**
	 * In BandLook order: 32 columns per block of radius, at least 28 columns, and
	 * Integer.MAX_VALUE as the maximum. A wake pixel goes down on every 6th detail pixel for 4
	 * ticks, with no life jitter, hold 0, alpha 0.35, and no floor lookup. A crest-coloured spark
	 * comes every 16th detail pixel.
	 */
	private static final BandLook MANA_BAND = new BandLook(MANA_CREST_COLORS, MANA_WAVE_COLORS, MANA_WAKE_COLORS,
			32.0, 28, Integer.MAX_VALUE, 6, 4, false, 0f, 0.35f, false, 16, false);

	/**
	 * An expanding band's look: its crest, body and wake colours, how many columns it draws, how
	 * often it leaves a wake pixel on the floor, and how often it throws a spark or bubble.
	 */
	record BandLook(int[] crestColors, int[] bodyColors, int[] wakeColors, double pixelsPerBlockOfRadius,
			int minColumns, int maxColumns, int wakeEvery, int wakeLifeTicks, boolean jitterWakeLife, float wakeHold,
			float wakePeakAlpha, boolean wakeFollowsFloor, int sparkEvery, boolean sparksAreBubbles) {
	}

	/**
	 * Edge colours of a blood gateway when not glowing.
	 */
	private static final int[] BLOOD_GATE_COLORS = { 0xFFB4A0, 0xFF5A3C, 0xC81E14, 0x7A0A06 };
	/**
	 * Edge and glow colours of a blood gateway when glowing.
	 */
	private static final int[] BLOOD_GATE_GLOW_COLORS = { 0xFFE0D0, 0xFF8A6A, 0xFF5A3C };
	/**
	 * Edge colours of a temple gateway when not glowing.
	 */
	private static final int[] TEMPLE_GATE_COLORS = { 0xE6FFF7, 0x9CF5DC, 0x4FD9B4, 0x1F9E86 };
	/**
	 * Temple gateway colours when glowing, also used for the temple beacon.
	 */
	private static final int[] TEMPLE_GATE_GLOW_COLORS = { 0xFFFFFF, 0xC8FFF0, 0x7CF0D2 };
	/**
	 * Beacon pixels per tick, before scaled.
	 */
	private static final int TEMPLE_BEACON_PIXELS_PER_TICK = 3;
	/**
	 * Beacon pixels start within ±0.22 of the centre on each horizontal axis.
	 */
	private static final double TEMPLE_BEACON_HALF_WIDTH = 0.22;
	/**
	 * Base beacon rise speed, scaled to 70–100%. With no drag, a 26-tick pixel rises up to about
	 * 7.3 blocks.
	 */
	private static final double TEMPLE_BEACON_RISE_PER_TICK = 0.28;
	/**
	 * Life of each beacon pixel, with no jitter.
	 */
	private static final int TEMPLE_BEACON_LIFE_TICKS = 26;
	/**
	 * Edge pixels per block of side on gateways larger than the small size.
	 */
	private static final double GATE_EDGE_PIXELS_PER_BLOCK = 4.0;
	/**
	 * Fixed pixels per side for small gateways, with no scaled.
	 */
	private static final int SMALL_GATE_EDGE_PIXELS = 14;
	/**
	 * Half width of the small gateway and the largest half width still treated as small.
	 */
	private static final double SMALL_GATE_HALF_WIDTH = 0.4375;
	/**
	 * Average bubbles per tick for each square block of gateway area.
	 */
	private static final double BUBBLES_PER_TICK_PER_SQUARE_BLOCK = 0.06;
	/**
	 * Average glow pixels per tick for each square block of glowing gateway area.
	 */
	private static final double GLOW_PIXELS_PER_TICK_PER_SQUARE_BLOCK = 0.5;

	/**
	 * The switch covers every Look, with no default. TRAP gateways ignore glowing and always use
	 * GATEWAY_COLORS.
	 */
	private static int[] edgeColorsOf(MobGatewayEntity.Look look, boolean glowing) {
		return switch (look) {
			case TRAP -> GATEWAY_COLORS;
			case BLOOD -> glowing ? BLOOD_GATE_GLOW_COLORS : BLOOD_GATE_COLORS;
			case TEMPLE -> glowing ? TEMPLE_GATE_GLOW_COLORS : TEMPLE_GATE_COLORS;
		};
	}

	/**
	 * A small, non-glowing TRAP gateway of SMALL_GATE_HALF_WIDTH.
	 */
	public static void tickGateway(ClientLevel level, Vec3 center, int age) {
		tickGateway(level, center, age, SMALL_GATE_HALF_WIDTH, MobGatewayEntity.Look.TRAP, false);
	}

	/**
	 * One tick of a gateway on the floor: its square edge every few ticks, a rising beacon for
	 * temple gateways, and then either a pulsing glow over its area or bubbles rising from it.
	 */
	public static void tickGateway(ClientLevel level, Vec3 center, int age, double halfWidth,
			MobGatewayEntity.Look look, boolean glowing) {
		// A fresh random each tick.
		RandomSource random = JavaRandom.ofNanoTime();
		// Small gateways skip every per-area rule and use fixed counts instead.
		boolean small = halfWidth <= SMALL_GATE_HALF_WIDTH;
		// The edge is redrawn every 4 ticks, or every 2 when glowing. Edge pixels live 6 ticks, so
		// each new edge comes before the last one fades and the outline never has a gap.
		int edgeInterval = glowing ? 2 : 4;
		if (age % edgeInterval == 0) {
			// Larger gateways use ceil(side × 4) pixels per side, scaled. A half width of 1.5
			// gives a 3-block side and 12 pixels.
			int edgePixels = small ? SMALL_GATE_EDGE_PIXELS
					: scaled((int) Math.ceil(halfWidth * 2 * GATE_EDGE_PIXELS_PER_BLOCK));
			// Pixels are spaced evenly from one corner to one step short of the next. That corner
			// is covered by the next side, so no corner is drawn twice. Math.max guards against a
			// zero count from scaled.
			double step = halfWidth * 2 / Math.max(1, edgePixels);
			int[] edgeColors = edgeColorsOf(look, glowing);
			for (int edge = 0; edge < 4; edge++) {
				for (int pixel = 0; pixel < edgePixels; pixel++) {
					// Even sides (0 and 2) run along x at z = -halfWidth and z = +halfWidth. Odd
					// sides (1 and 3) run along z at x = +halfWidth and x = -halfWidth.
					double along = edge < 2 ? -halfWidth + pixel * step : halfWidth - pixel * step;
					double x = center.f_82479_ + (edge % 2 == 0 ? along : edge == 1 ? halfWidth : -halfWidth);
					double z = center.f_82481_ + (edge % 2 == 1 ? along : edge == 0 ? -halfWidth : halfWidth);
					// Edge pixels lie flat at the gateway centre's own height, not a looked-up
					// floor, and go through add with no viewer filtering.
					add(new DelayedPixelParticle(level, x, center.f_82480_, z, 0, 0, 0, 1, 0, 6, edgeColors, random)
							.lyingFlat(FLOOR_PIXEL_HEIGHT).withPixels(1).withHold(0.7f));
				}
			}
		}
		// Temple gateways always add their beacon, glowing or not.
		if (look == MobGatewayEntity.Look.TEMPLE) {
			tickTempleBeacon(level, center, random);
		}
		// The gateway's square area. A half width of 2 gives 16 square blocks.
		double area = halfWidth * halfWidth * 4;
		if (glowing) {
			// Small glowing gateways add one pixel per tick. Larger ones add ceil(area × 0.5), so
			// 8 pixels for 16 square blocks, before scaled.
			int glowPixels = small ? 1 : scaled((int) Math.ceil(area * GLOW_PIXELS_PER_TICK_PER_SQUARE_BLOCK));
			// pulse is 0.5 + 0.5 × Mth.m_14031_(age × 0.6). Glow alpha is 0.45 + 0.55 × pulse, so
			// a pulse of 0 gives 0.45 and a pulse of 1 gives 1.0.
			float pulse = 0.5f + 0.5f * Mth.m_14031_(age * 0.6f);
			for (int pixel = 0; pixel < glowPixels; pixel++) {
				add(new DelayedPixelParticle(level, center.f_82479_ + between(random, -halfWidth, halfWidth),
						center.f_82480_, center.f_82481_ + between(random, -halfWidth, halfWidth), 0, 0, 0, 1,
						0, 8, edgeColorsOf(look, true), random)
						.lyingFlat(FLOOR_PIXEL_HEIGHT).withPixels(1).withHold(0.5f)
						.withPeakAlpha(0.45f + 0.55f * pulse));
			}
			// A glowing gateway only glows; it draws no bubbles.
			return;
		}
		if (small) {
			// Small gateways add one bubble every other tick, popping 0.3–0.8 above the floor.
			if (age % 2 == 0) {
				spawnBubble(level, center.f_82479_ + between(random, -halfWidth, halfWidth), center.f_82480_,
						center.f_82481_ + between(random, -halfWidth, halfWidth), between(random, 0.3, 0.8), 0.035,
						0, 0, POISON_BUBBLE_MAX_LIFE_TICKS, edgeColorsOf(look, false), random);
			}
			return;
		}
		// A fractional bubble count becomes one more bubble with that chance.
		double bubbles = area * BUBBLES_PER_TICK_PER_SQUARE_BLOCK;
		// Example: area 16 gives 0.96 bubbles, so zero whole bubbles and a 96% chance of one. Area
		// 36 gives 2.16, so two bubbles and a 16% chance of a third.
		int whole = (int) bubbles;
		int count = scaled(whole + (random.nextDouble() < bubbles - whole ? 1 : 0));
		for (int bubble = 0; bubble < count; bubble++) {
			// Bubbles on larger gateways are one size larger, pop 0.5–1.4 up, and rise at no less
			// than 0.045.
			spawnBubble(level, center.f_82479_ + between(random, -halfWidth, halfWidth), center.f_82480_,
					center.f_82481_ + between(random, -halfWidth, halfWidth), between(random, 0.5, 1.4), 0.045,
					0, 1, POISON_BUBBLE_MAX_LIFE_TICKS, edgeColorsOf(look, false), random);
		}
	}

	/**
	 * Beacon pixels rise straight up from a small square at the centre. There is no drag, so they
	 * keep their speed for the whole 26 ticks.
	 */
	private static void tickTempleBeacon(ClientLevel level, Vec3 center, RandomSource random) {
		int pixels = scaled(TEMPLE_BEACON_PIXELS_PER_TICK);
		for (int pixel = 0; pixel < pixels; pixel++) {
			add(new DelayedPixelParticle(level,
					center.f_82479_ + between(random, -TEMPLE_BEACON_HALF_WIDTH, TEMPLE_BEACON_HALF_WIDTH), center.f_82480_,
					center.f_82481_ + between(random, -TEMPLE_BEACON_HALF_WIDTH, TEMPLE_BEACON_HALF_WIDTH),
					0, TEMPLE_BEACON_RISE_PER_TICK * between(random, 0.7, 1.0), 0, 1,
					0, TEMPLE_BEACON_LIFE_TICKS, TEMPLE_GATE_GLOW_COLORS, random)
					.withPixels(2).withHold(0.6f));
		}
	}

	/** One tick of a mana wave: a small charging ring before it starts, then the expanding band. */
	public static void tickManaWave(ClientLevel level, Vec3 center, int age,
			selnenor.vault.entity.boss.floor.FloorWave wave) {
		// The wave parameter is the boss floor wave type, written with its full package name
		// because it differs from this file's own FloorWave record. A finished wave draws nothing.
		if (wave.isDone(age)) {
			return;
		}
		boolean waiting = age < wave.startTick();
		// Charge climbs from 0 to 1 over the wait. Math.max(1, ...) keeps a start tick of 0 from
		// dividing by zero. Once moving, charge stays at 1.
		float charge = waiting ? Math.max(0f, (float) age / Math.max(1, wave.startTick())) : 1f;
		// While waiting, the band sits at a fixed 0.45-block radius. Negative radii from the wave
		// are held at 0.
		double radius = waiting ? 0.45 : Math.max(0.0, wave.radiusAt(age));
		// The column shift is 0 on even ages and 0.5 on odd ages, so the crest columns move half a
		// step each tick. The band is drawn at the centre's own height.
		drawBand(level, center, center.f_82480_, radius, wave.band(), charge, waiting, (age & 1) * 0.5, MANA_BAND,
				JavaRandom.ofNanoTime());
	}

	/**
	 * One tick of a band at {@code radius}: a crest ring, body pixels just inside it, and, once it
	 * is moving, wake pixels on the floor and sparks or bubbles.
	 */
	static void drawBand(ClientLevel level, Vec3 center, double baseY, double radius, double band, float charge,
			boolean waiting, double columnShift, BandLook look, RandomSource random) {
		// The base count is radius × pixelsPerBlockOfRadius, rounded up; for the mana band at
		// radius 2 this is 64. The look's min and max column counts are passed alongside to the
		// Mth helper.
		int columns = Mth.m_14045_((int) Math.ceil(radius * look.pixelsPerBlockOfRadius()), look.minColumns(),
				look.maxColumns());
		for (int column = 0; column < columns; column++) {
			// The column shift moves every column by the same fraction of a step.
			double angle = Math.PI * 2 * (column + columnShift) / columns;
			// While moving, the crest sits a quarter band beyond the radius; while waiting, it
			// sits on the radius.
			double crestRadius = radius + (waiting ? 0.0 : band * 0.25);
			double x = center.f_82479_ + Math.cos(angle) * crestRadius;
			double z = center.f_82481_ + Math.sin(angle) * crestRadius;
			// Crest pixels live only 2 ticks, so a band drawn every tick looks like one moving
			// ring. Alpha grows with charge, from 0.4 to 1.0.
			add(new DelayedPixelParticle(level, x, baseY + 0.12, z, 0, 0, 0, 1, 0, 2, look.crestColors(), random)
					.withPixels(waiting ? 2 : 3).withHold(0.6f).withPeakAlpha(0.4f + charge * 0.6f));
		}
		// The body gets as many pixels as there are columns while waiting and twice as many once
		// moving, scaled.
		int detailPixels = scaled(waiting ? columns : columns * 2);
		for (int pixel = 0; pixel < detailPixels; pixel++) {
			double angle = Math.PI * 2 * pixel / detailPixels + between(random, -0.025, 0.025);
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			// Body pixels sit 0.02 to half a band (0.12 while waiting) inside the radius, and
			// never inside the centre.
			double bodyRadius = Math.max(0.0, radius - between(random, 0.02, waiting ? 0.12 : band * 0.5));
			// While charging, the body rises from 0.05 to 0.17 as charge grows. Once moving, even
			// and odd pixels sit at 0.12 and 0.26, giving two layers.
			double height = waiting ? 0.05 + charge * 0.12 : 0.12 + (pixel & 1) * 0.14;
			double x = center.f_82479_ + cos * bodyRadius;
			double z = center.f_82481_ + sin * bodyRadius;
			add(new DelayedPixelParticle(level, x, baseY + height, z, 0, 0.012, 0, 1, 0, 2, look.bodyColors(), random)
					.withPixels(waiting ? 2 : 3).withHold(0.35f).withPeakAlpha(0.8f));
			// Wake pixels go down only once moving, on every wakeEvery-th detail pixel. A look
			// needs wakeEvery of at least 1 to avoid a division by zero.
			if (!waiting && pixel % look.wakeEvery() == 0) {
				// Looks with wakeFollowsFloor search for the floor near each wake point and skip
				// any point with none. Other looks lie flat at the base height.
				double wakeY = look.wakeFollowsFloor() ? FloorPlacement.floorNear(level, x, baseY, z) : baseY;
				if (!Double.isNaN(wakeY)) {
					add(new DelayedPixelParticle(level, x, wakeY, z, 0, 0, 0, 1, 0,
							look.jitterWakeLife() ? lifeAround(random, look.wakeLifeTicks(), 0.8, 1.2)
									: look.wakeLifeTicks(),
							look.wakeColors(), random)
							.lyingFlat(FLOOR_PIXEL_HEIGHT).withPixels(3)
							.withHold(look.wakeHold()).withPeakAlpha(look.wakePeakAlpha()));
				}
			}
			// The same kind of spacing applies to sparks through sparkEvery, which must also be at
			// least 1.
			if (!waiting && pixel % look.sparkEvery() == 0) {
				if (look.sparksAreBubbles()) {
					// Bubble sparks are poison bubbles popping 0.25–0.6 up.
					spawnPoisonBubble(level, x, baseY, z, between(random, 0.25, 0.6), between(random, 0.02, 0.035),
							0, 0, random);
				} else {
					// Plain sparks start 0.28 up, kick slightly outward and upward, live 5 ticks,
					// and are held between 0.03 and 0.45 above the base height.
					add(new DelayedPixelParticle(level, x, baseY + 0.28, z, cos * 0.025, 0.025, sin * 0.025, 0.9, 0,
							5, look.crestColors(), random)
							.withPixels(1).withPeakAlpha(0.75f)
							.betweenHeights(baseY + LOWEST_FLOATING_HEIGHT, baseY + 0.45));
				}
			}
		}
	}

	public static void spawnToxicNova(ClientLevel level, Vec3 center, float radius) {
		// The toxic cloud ring and cloud patch only, with no shatter.
		spawnToxicCloudBurst(level, center, radius, JavaRandom.ofNanoTime());
	}

	/** One tick of an expanding poison ring: flat pixels around it and a bubble or two on its edge. */
	public static void tickExpandingPoison(ClientLevel level, Vec3 center, float radius, boolean waiting) {
		// A fresh random each tick.
		RandomSource random = JavaRandom.ofNanoTime();
		// Waiting rings draw 6 pixels. Moving rings draw radius × 12, at least 16, so radius 3
		// gives 36. These counts are not scaled.
		int pixels = waiting ? 6 : Math.max(16, (int) (radius * 12f));
		for (int index = 0; index < pixels; index++) {
			// Pixels are evenly spaced with no jitter, and they lie flat at the centre's own
			// height with no floor lookup.
			double angle = Math.PI * 2 * index / pixels;
			double x = center.f_82479_ + Math.cos(angle) * radius;
			double z = center.f_82481_ + Math.sin(angle) * radius;
			// Pixels live 3 ticks while waiting and 8 once moving.
			add(new DelayedPixelParticle(level, x, center.f_82480_ + 0.03, z, 0, 0, 0, 1, 0, waiting ? 3 : 8,
					TOXIC_COLORS, random)
					.lyingFlat(FLOOR_PIXEL_HEIGHT).withPixels(1).withHold(0.35f));
		}
		// One bubble per tick while waiting and two once moving, each at a random point on the
		// edge, popping 0.25 or 0.6 up.
		for (int bubble = 0; bubble < (waiting ? 1 : 2); bubble++) {
			double angle = random.nextDouble() * Math.PI * 2;
			spawnPoisonBubble(level, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_,
					center.f_82481_ + Math.sin(angle) * radius, waiting ? 0.25 : 0.6, 0.035, 0, 0, random);
		}
	}

	// ------------------------------------------------------------------------ heal, taunt, arcane

	/** A small heal ring with flat pixels and rising motes over the floor it covers. */
	public static void spawnHealBurst(ClientLevel level, Vec3 center) {
		// The ring and everything under it share one random.
		RandomSource random = JavaRandom.ofNanoTime();
		FloorWave wave = spawnRing(level, center, HEAL_BURST_RADIUS,
				HEAL_BURST_WAVE, HEAL_BURST_WAVE.ringPixels(), HEAL_COLORS, random);
		// Flat heal pixels appear as the front reaches them, at rime height, with no life jitter.
		for (int i = scaled(HEAL_BURST_PIXELS); i > 0; i--) {
			FloorPoint point = wave.randomPointInside(level, random);
			if (point.hasFloor()) {
				addOnFloor(new DelayedPixelParticle(level, point.x(), point.floorY(), point.z(),
						0, 0, 0, 1, wave.arrivalTicks(point.shareOfDistance()), HEAL_BURST_PIXEL_LIFE_TICKS,
						HEAL_COLORS, random)
						.lyingFlat(RIME_HEIGHT_ABOVE_FLOOR).withHold(HEAL_BURST_PIXEL_HOLD),
						point, random);
			}
		}
		// Motes also wait for the front before rising.
		for (int i = scaled(HEAL_BURST_MOTES); i > 0; i--) {
			FloorPoint point = wave.randomPointInside(level, random);
			if (point.hasFloor()) {
				spawnHealMote(level, point.x(), point.floorY(), point.z(),
						wave.arrivalTicks(point.shareOfDistance()), random);
			}
		}
	}

	/**
	 * A mote rises 0.012–0.025 per tick from 0.05 above the floor, with drag 0.97. It is held
	 * between 0.03 and 0.35 above the floor and passes through addOnFloor.
	 */
	static void spawnHealMote(ClientLevel level, double x, double floorY, double z, float delayTicks,
			RandomSource random) {
		addOnFloor(new DelayedPixelParticle(level, x, floorY + HEAL_MOTE_START_HEIGHT, z,
				0, between(random, 0.012, 0.025), 0, HEAL_MOTE_DRAG,
				delayTicks, lifeAround(random, HEAL_MOTE_LIFE_TICKS, 0.8, 1.2), HEAL_COLORS, random)
				.withFadeIn(HEAL_MOTE_FADE_IN)
				.betweenHeights(floorY + LOWEST_FLOATING_HEIGHT, floorY + HEAL_MOTE_MAX_HEIGHT),
				x, floorY, z, random);
	}

	/**
	 * The taunt's ring with embers flung out and falling back, or, when repelling, the fear ring
	 * with wisps gliding out over the floor.
	 */
	public static void spawnTauntBurst(ClientLevel level, Vec3 center, float radius, boolean repel) {
		// One random for the ring and its embers or wisps.
		RandomSource random = JavaRandom.ofNanoTime();
		WaveShape shape = repel ? TAUNT_REPEL_WAVE : TAUNT_WAVE;
		FloorWave wave = spawnRing(level, center, radius, shape, shape.ringPixels(),
				repel ? FEAR_COLORS : TAUNT_COLORS, random);
		// Repel throws wisps and a plain taunt throws embers, both thrown with the ring.
		for (int i = scaled(repel ? TAUNT_REPEL_WISPS : TAUNT_EMBERS); i > 0; i--) {
			double angle = random.nextDouble() * Math.PI * 2;
			// 60–100% of the ring's speed with the ring's drag, so they land between 60% of the
			// travel and the front.
			double speed = wave.speed() * between(random, 0.6, 1.0);
			double x = center.f_82479_ + Math.cos(angle) * wave.startDistance();
			double z = center.f_82481_ + Math.sin(angle) * wave.startDistance();
			// Wisps start 0.08–0.25 up with no lift and no gravity, so they glide flat. Embers
			// start at 0.06, lift 0.02–0.06, and fall back under 0.006 gravity.
			double startHeight = repel ? between(random, 0.08, 0.25) : 0.06;
			double liftSpeed = repel ? 0.0 : between(random, 0.02, 0.06);
			// Both live 12–18 ticks and stay between 0.03 and 0.3 above the ring's floor.
			addOnFloor(new DelayedPixelParticle(level, x, wave.floorY() + startHeight, z,
					Math.cos(angle) * speed, liftSpeed, Math.sin(angle) * speed, shape.ringDrag(), 0,
					12 + random.nextInt(7), repel ? FEAR_WISP_COLORS : TAUNT_COLORS, random)
					.withGravity(repel ? 0.0 : 0.006)
					.betweenHeights(wave.floorY() + LOWEST_FLOATING_HEIGHT, wave.floorY() + TAUNT_EXTRA_MAX_HEIGHT)
					.followingFloor(wave.floorY()),
					x, wave.floorY(), z, random);
		}
	}

	/** The arcane ring with motes rising from the floor it covers. */
	public static void spawnArcaneWave(ClientLevel level, Vec3 center, float radius) {
		// Motes share the ring's random and rise only after the front reaches their point.
		RandomSource random = JavaRandom.ofNanoTime();
		FloorWave wave = spawnRing(level, center, radius, ARCANE_WAVE, ARCANE_WAVE.ringPixels(), ARCANE_COLORS, random);
		for (int i = scaled(ARCANE_MOTE_COUNT); i > 0; i--) {
			FloorPoint point = wave.randomPointInside(level, random);
			if (point.hasFloor()) {
				// Arcane motes start 0.05 up, rise 0.015–0.03 with drag 0.95, and are held below
				// 0.45 above their floor.
				addOnFloor(new DelayedPixelParticle(level, point.x(), point.floorY() + ARCANE_MOTE_START_HEIGHT, point.z(),
						0, between(random, 0.015, 0.03), 0, ARCANE_MOTE_DRAG,
						wave.arrivalTicks(point.shareOfDistance()),
						lifeAround(random, ARCANE_MOTE_LIFE_TICKS, 0.8, 1.2), ARCANE_COLORS, random)
						.withFadeIn(ARCANE_MOTE_FADE_IN)
						.betweenHeights(point.floorY() + LOWEST_FLOATING_HEIGHT, point.floorY() + ARCANE_MOTE_MAX_HEIGHT),
						point, random);
			}
		}
	}

	/** The mega jump take-off: a fast ring when {@code radius} is positive, and streaks shooting upward. */
	public static void spawnMegaJumpTakeoff(ClientLevel level, Vec3 feet, float radius) {
		// A fresh random per take-off.
		RandomSource random = JavaRandom.ofNanoTime();
		// Without a ring, the streaks are measured from the feet's own height. With a ring, they
		// use the floor the ring found.
		double floorY = feet.f_82480_;
		if (radius > 0) {
			floorY = spawnRing(level, feet, radius, MEGA_JUMP_TAKEOFF_WAVE, MEGA_JUMP_TAKEOFF_WAVE.ringPixels(),
					MEGA_JUMP_COLORS, random).floorY();
		}
		// The streak count is scaled, but each streak always has its 4 pixels.
		for (int streak = scaled(MEGA_JUMP_STREAKS); streak > 0; streak--) {
			double angle = random.nextDouble() * Math.PI * 2;
			double distance = between(random, MEGA_JUMP_STREAK_MIN_DISTANCE, MEGA_JUMP_STREAK_MAX_DISTANCE);
			double x = feet.f_82479_ + Math.cos(angle) * distance;
			double z = feet.f_82481_ + Math.sin(angle) * distance;
			// Every pixel of one streak shares this speed and life, so the streak rises as one
			// line.
			double riseSpeed = between(random, MEGA_JUMP_STREAK_MIN_SPEED, MEGA_JUMP_STREAK_MAX_SPEED);
			int lifeTicks = lifeAround(random, MEGA_JUMP_STREAK_LIFE_TICKS, 0.8, 1.2);
			for (int pixel = 0; pixel < MEGA_JUMP_STREAK_PIXELS; pixel++) {
				// Streak pixels go through GreedDripParticle.spawnPixelPassingThroughBlocks
				// instead of add, with no drag or gravity set here.
				GreedDripParticle.spawnPixelPassingThroughBlocks(level, x,
						floorY + MEGA_JUMP_STREAK_START_HEIGHT - pixel * MEGA_JUMP_STREAK_PIXEL_SPACING, z,
						0, riseSpeed, 0, lifeTicks, MEGA_JUMP_COLORS);
			}
		}
	}

	// -- warp: departure ring, arrival ring, and a floor trail along the travelled path.

	/** A ring of pixels gathering at the leaving point. */
	public static void spawnWarpDeparture(ClientLevel level, Vec3 feet, float radius) {
		// The gathering ring is placed at the floor under the feet.
		double floorY = FloorPlacement.floorBelow(level, feet);
		GreedDripParticle.spawnGatheringRing(level, feet.f_82479_, floorY, feet.f_82481_,
				scaled(WARP_DEPARTURE_PIXELS), radius, ARCANE_COLORS);
	}

	/** An arcane ring at the arrival point. */
	public static void spawnWarpArrival(ClientLevel level, Vec3 feet, float radius) {
		// The arrival ring has the arcane shape but a fixed 48 pixels, and its returned wave is
		// not used.
		spawnRing(level, feet, radius, ARCANE_WAVE, WARP_ARRIVAL_RING_PIXELS,
				ARCANE_COLORS, JavaRandom.ofNanoTime());
	}

	/**
	 * Flat arcane pixels on the floor at random points along the line from {@code from} to
	 * {@code to}; the count scales with the line's length. Points whose floor is not below them
	 * are skipped.
	 */
	public static void spawnWarpTrail(ClientLevel level, Vec3 from, Vec3 to) {
		// A fresh random for each trail.
		RandomSource random = JavaRandom.ofNanoTime();
		// Example: a 10-block path gives round(15) = 15 pixels, and any path gets at least 1,
		// before scaled.
		int pixelCount = scaled(Math.max(1, (int) Math.round(from.m_82554_(to) * WARP_TRAIL_PIXELS_PER_BLOCK)));
		for (int i = 0; i < pixelCount; i++) {
			// Each pixel's point comes from from, to and a fresh random fraction, so pixels land
			// along the path in no order.
			Vec3 point = from.m_165921_(to, random.nextDouble());
			double floorY = FloorPlacement.floorBelow(level, point);
			// A point is dropped when the floor found is at or above the point itself.
			if (floorY >= point.f_82480_) {
				continue;
			}
			// Each pixel is shifted up to ±0.12 on each horizontal axis off the line. It is placed
			// at the floor of the unshifted point.
			double x = point.f_82479_ + between(random, -WARP_TRAIL_SIDEWAYS_SPREAD, WARP_TRAIL_SIDEWAYS_SPREAD);
			double z = point.f_82481_ + between(random, -WARP_TRAIL_SIDEWAYS_SPREAD, WARP_TRAIL_SIDEWAYS_SPREAD);
			addOnFloor(new DelayedPixelParticle(level, x, floorY, z, 0, 0, 0, 1, 0,
					lifeAround(random, WARP_TRAIL_LIFE_TICKS, 0.8, 1.2), ARCANE_COLORS, random)
					.withPeakAlpha(WARP_TRAIL_PEAK_ALPHA).lyingFlat(WARP_TRAIL_HEIGHT_ABOVE_FLOOR),
					x, floorY, z, random);
		}
	}

	/**
	 * A ring of flat pixels expanding from {@code center} across the floor to {@code radius}.
	 * Returns the {@link FloorWave} describing it, so callers can fill the floor it covers.
	 */
	static FloorWave spawnRing(ClientLevel level, Vec3 center, double radius, WaveShape shape, int ringPixels, int[] colors, RandomSource random) {
		// One floor height under the centre is used for the whole ring and returned in the wave.
		double floorY = FloorPlacement.floorBelow(level, center);
		// Radius 5 starts 0.35 out. Radius 1 starts at 0.2, since a fifth of it is less than 0.35.
		double startDistance = Math.min(RING_START_DISTANCE, radius * RING_START_SHARE_OF_RADIUS);
		// The travel beyond the start distance, never negative. Radius 5 gives 4.65 and radius 1
		// gives 0.8.
		double distance = Math.max(0, radius - startDistance);
		// Travels over 5 blocks get a stretched shape, and it is this stretched shape that times
		// the pixels and the returned wave.
		WaveShape travel = shape.stretchedToTravel(distance);
		// For the fire ring at radius 5, 0.93^12 ≈ 0.419, so the speed is 4.65 × 0.07 / 0.581 ≈
		// 0.56 blocks per tick.
		double speed = ringSpeed(distance, travel.ringTicks(), travel.ringDrag());
		// Bigger rings get more pixels, up to MOST_RING_PIXEL_GROWTH times as many.
		int pixelCount = scaled((int) Math.round(ringPixels * Mth.m_14008_(distance / RING_TUNED_DISTANCE, 1, MOST_RING_PIXEL_GROWTH)));
		// The factor is distance / 5, so rings shorter than the tuned travel still get their full
		// base count.
		for (int i = 0; i < pixelCount; i++) {
			// Pixels are evenly spaced with ±0.03 radians of jitter and ±3% speed, so the front is
			// not perfectly smooth.
			double angle = Math.PI * 2 * i / pixelCount + between(random, -0.03, 0.03);
			double pixelSpeed = speed * between(random, 0.97, 1.03);
			double x = center.f_82479_ + Math.cos(angle) * startDistance;
			double z = center.f_82481_ + Math.sin(angle) * startDistance;
			// Ring pixels live for the travel plus the fade, so they slide out, stop near the
			// radius and then fade out.
			addOnFloor(new DelayedPixelParticle(level, x, floorY, z,
					Math.cos(angle) * pixelSpeed, 0, Math.sin(angle) * pixelSpeed,
					travel.ringDrag(), 0, travel.ringTicks() + travel.ringFadeTicks(),
					colors, random).lyingFlat(RING_HEIGHT_ABOVE_FLOOR).followingFloor(floorY),
					x, floorY, z, random);
		}
		// The returned wave carries the stretched shape, so arrivalTicks uses the same ticks and
		// drag as the ring pixels themselves.
		return new FloorWave(center.f_82479_, floorY, center.f_82481_, startDistance, distance, speed, travel);
	}

	/**
	 * The starting speed that, slowed by {@code drag} each tick, covers {@code distance} in
	 * {@code ticks} ticks.
	 */
	private static double ringSpeed(double distance, int ticks, double drag) {
		// The sum of speeds over the ticks is v(1 - drag^ticks)/(1 - drag), solved here for v.
		// Drag must be below 1 and ticks at least 1, or the denominator is zero. Example: 2 blocks
		// in 6 ticks at drag 0.78 gives about 0.57 per tick.
		return distance * (1 - drag) / (1 - Math.pow(drag, ticks));
	}

	/**
	 * A wall of {@code colors} rising from the floor around a circle of {@code radius} centred on
	 * {@code centre}, with each pixel placed on the floor near {@code floorY}.
	 */
	public static void spawnPixelWall(ClientLevel level, Vec3 centre, double floorY, double radius, int[] colors) {
		// Example: radius 1 gives (int) 12.57 = 12 pixels. Radius 0.5 gives 6, which is raised to
		// 8, before scaled.
		int pixels = scaled(Math.max(PIXEL_WALL_MIN_PIXELS, (int) (radius * Math.PI * 2 * PIXEL_WALL_PIXELS_PER_BLOCK)));
		for (int index = 0; index < pixels; index++) {
			// Every wall call draws from the shared WALL_RANDOM, so the sequence runs on across
			// calls.
			double angle = WALL_RANDOM.nextDouble() * Math.PI * 2;
			// Pixels scatter ±0.2 around the circle, giving a band 0.4 wide.
			double wallRadius = radius + between(WALL_RANDOM, -PIXEL_WALL_THICKNESS / 2, PIXEL_WALL_THICKNESS / 2);
			double x = centre.f_82479_ + Math.cos(angle) * wallRadius;
			double z = centre.f_82481_ + Math.sin(angle) * wallRadius;
			// Each pixel finds its own floor near the given floorY, and points with none are
			// skipped.
			double pixelFloorY = FloorPlacement.floorNear(level, x, floorY, z);
			if (Double.isNaN(pixelFloorY)) {
				continue;
			}

			// Wall pixels start 0.03 up, rise 0.056–0.096 per tick with drag 0.96, are 2 or 3
			// pixels, live 13–19 ticks, and stop at 1.4 above their floor.
			addOnFloor(new DelayedPixelParticle(level, x, pixelFloorY + LOWEST_FLOATING_HEIGHT, z,
					0, PIXEL_WALL_RISE_SPEED * between(WALL_RANDOM, 0.7, 1.2), 0, 0.96, 0,
					lifeAround(WALL_RANDOM, PIXEL_WALL_LIFE_TICKS, 0.8, 1.2), colors, WALL_RANDOM)
					.withHold(0.4f).withPixels(WALL_RANDOM.nextBoolean() ? 2 : 3)
					.betweenHeights(pixelFloorY + LOWEST_FLOATING_HEIGHT, pixelFloorY + PIXEL_WALL_HEIGHT),
					x, pixelFloorY, z, WALL_RANDOM);
		}
	}

	// ------------------------------------------------------------------------ helpers

	static int scaled(int pixelCount) {
		// Zero and negative counts give 0 without calling the scaler. Every loop here that counts
		// down from this result therefore draws nothing for them.
		return pixelCount <= 0 ? 0 : GreedDripParticle.scaleForParticleSetting(pixelCount);
	}
	/**
	 * Uniform in [min, max), since nextDouble is in [0, 1).
	 */
	static double between(RandomSource random, double min, double max) { return min + random.nextDouble() * (max - min); }

	static Vec3 randomDirection(RandomSource random) {
		// y drawn evenly over [-1, 1] with an even yaw gives directions spread evenly over the
		// sphere. The vector is already unit length, and unlike randomBurstDirection it has no
		// upward bias.
		double yaw = random.nextDouble() * Math.PI * 2;
		double y = random.nextDouble() * 2 - 1;
		double flat = Math.sqrt(1 - y * y);
		return new Vec3(Math.cos(yaw) * flat, y, Math.sin(yaw) * flat);
	}

	/** A symmetric [-amount, amount] jitter. */
	static double jitter(RandomSource random, double amount) {
		// Maps the draw's [0, 1) onto [-amount, amount). For the landing cracks' 0.06, that is
		// ±0.06 blocks.
		return (random.nextDouble() - 0.5) * 2 * amount;
	}

	/** A lifetime of {@code base} scaled by a random share in [min, max], at least one tick. */
	static int lifeAround(RandomSource random, int base, double min, double max) {
		// Example: base 14 with shares 0.7–1.3 gives 9.8–18.2, rounded to 10–18. A tiny product
		// rounds to 0 and is raised to 1.
		return Math.max(1, (int) Math.round(base * between(random, min, max)));
	}

	static void add(DelayedPixelParticle particle) {
		// Every particle from this file, filtered or not, is handed on here.
		Minecraft.m_91087_().f_91061_.m_107344_(particle);
	}

	/** Adds a floor pixel only if {@link FloorPlacement#keepForViewer} keeps it. */
	static void addOnFloor(DelayedPixelParticle particle, double x, double floorY, double z, RandomSource random) {
		// Draws one random float per call and passes it to keepForViewer, whether or not the pixel
		// is kept. The particle has already been built, and a dropped one is simply never added.
		if (FloorPlacement.keepForViewer(x, floorY, z, random.nextFloat())) add(particle);
	}

	static void addOnFloor(DelayedPixelParticle particle, FloorPoint point, RandomSource random) {
		// Filters on the point's floor height, which is the same height the particle was built at.
		addOnFloor(particle, point.x(), point.floorY(), point.z(), random);
	}

	/** A floor point inside a {@link FloorWave}, and how far out it lies as a share of the travel. */
	record FloorPoint(double x, double floorY, double z, double shareOfDistance) {
		/**
		 * floorNear returns NaN when it finds no floor, and callers check this before spawning.
		 */
		boolean hasFloor() { return !Double.isNaN(floorY); }
	}

	/** A ring spawned by {@link #spawnRing}: its centre, floor, travel and shape. */
	record FloorWave(double centerX, double floorY, double centerZ, double startDistance, double distance, double speed, WaveShape shape) {

		/** The tick at which the ring's front reaches the given share of its travel. */
		float arrivalTicks(double shareOfDistance) {
			// Travelled share after t ticks is (1 - drag^t) / (1 - drag^ticks); solved for t.
			double totalShare = 1 - Math.pow(shape.ringDrag(), shape.ringTicks());
			// With fire's 12 ticks at 0.93, totalShare is about 0.581. A point halfway out gives
			// remaining ≈ 0.709 and t = ln 0.709 / ln 0.93 ≈ 4.7 ticks. A share of 1 gives exactly
			// 12, and a share of 0 gives 0.
			double remaining = 1 - shareOfDistance * totalShare;
			// A share past 1/totalShare would make remaining zero or negative and its log
			// undefined, so such points get the full travel time.
			if (remaining <= 0) {
				return shape.ringTicks();
			}
			return (float) (Math.log(remaining) / Math.log(shape.ringDrag()));
		}

		/** A uniform random point over the ring's covered floor. */
		FloorPoint randomPointInside(ClientLevel level, RandomSource random) {
			// Taking the square root of the draw pushes more points outward, where the
			// circumference is larger. It is also the share passed to arrivalTicks.
			double shareOfDistance = Math.sqrt(random.nextDouble());
			double angle = random.nextDouble() * Math.PI * 2;
			// Points are measured from the start distance, like the ring pixels, so the share
			// lines up with the front's travel.
			double pointDistance = startDistance + shareOfDistance * distance;
			double x = centerX + Math.cos(angle) * pointDistance;
			double z = centerZ + Math.sin(angle) * pointDistance;
			// The floor search starts from the ring's floor height, and a NaN result marks the
			// point as having no floor.
			return new FloorPoint(x, FloorPlacement.floorNear(level, x, floorY, z), z, shareOfDistance);
		}
	}

}
