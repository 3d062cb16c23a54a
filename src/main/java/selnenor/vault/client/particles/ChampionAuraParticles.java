/*
 * Spawns client-side particles for a champion aura. tick handles the ambient effects and turns
 * per-second rates, scaled by the aura's circumference or area, into a count for the current tick.
 * Rim points and disk spots are picked at random angles, and their floor height is looked up
 * through FloorPlacement. Spots whose floor lookup returns NaN are dropped rather than retried.
 * Every pixel is a DelayedPixelParticle configured by its builder chain and handed to
 * NovaWaveParticles. The public spawn methods are one-shots that tick never calls, and all methods
 * draw from one shared random source.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.champion.ChampionAura;
import selnenor.vault.init.ModParticles;
import selnenor.vault.util.AnimationTicks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the particles of a champion's {@link ChampionAura}: boundary sparks, motes over the area,
 * element-specific ground materials, and one-shot bursts (blast, appearance ring, collapse,
 * reflect shards). Colors and rates come from the {@link ChampionAuraFloorVisual}.
 */
@OnlyIn(Dist.CLIENT)
public final class ChampionAuraParticles {
	/**
	 * Single random source used by every spawner and by AuraSpot.random, so all draws interleave
	 * on one sequence.
	 */
	private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

	// -- tuning: the aura's vocabulary --------------------------------------

	private static final float FADE_IN_SHARE = 0.08f;

	/**
	 * Edge sparks live 31 ticks. Their peak alpha is EDGE_PEAK_BASE plus EDGE_PEAK_FROM_PULSE
	 * times the pulse, so a pulse of 0 gives 0.2 and a pulse of 1 gives 0.85.
	 */
	private static final int EDGE_LIFE_TICKS = 31;
	private static final float EDGE_HOLD = 0.3f;
	private static final float EDGE_PEAK_FROM_PULSE = 0.65f;
	private static final float EDGE_PEAK_BASE = 0.2f;

	private static final double BUFF_MOTE_START_HEIGHT = 0.05;
	/**
	 * Rising-mote lifetime is moteHeight divided by moteSpeed, rounded and then clamped to this
	 * range of 10 to 60 ticks.
	 */
	private static final int BUFF_MOTE_MIN_LIFE_TICKS = 10;
	private static final int BUFF_MOTE_MAX_LIFE_TICKS = 60;
	private static final float BUFF_MOTE_HOLD = 0.5f;
	private static final double DAMAGE_MOTE_START_HEIGHT = 0.03;
	private static final int DAMAGE_MOTE_LIFE_TICKS = 30;
	private static final float DAMAGE_MOTE_HOLD = 0.45f;
	/**
	 * Looks whose moteHeight is below this value draw their inward motes lying flat on the floor.
	 */
	private static final double FLAT_MOTE_MAX_HEIGHT = 0.2;
	private static final float MOTE_PEAK_ALPHA = 0.85f;

	/**
	 * Each crackle is five pixels spread over about ±0.06 radians of the rim, so at radius 4 the
	 * dash covers an arc of about 0.48 blocks.
	 */
	private static final int CRACKLE_PIXELS = 5;
	private static final double CRACKLE_SPREAD_RADIANS = 0.12;
	private static final double CRACKLE_MAX_START_HEIGHT = 0.25;
	private static final double CRACKLE_MIN_RISE = 0.01;
	private static final double CRACKLE_MAX_RISE = 0.03;
	/**
	 * Crackle life is 6 plus nextInt(5), which gives 6 to 10 ticks.
	 */
	private static final int CRACKLE_MIN_LIFE_TICKS = 6;
	private static final int CRACKLE_LIFE_SPREAD_TICKS = 5;
	private static final float CRACKLE_HOLD = 0.2f;
	private static final int[] CRACKLE_COLORS = {0xFFFFFF};

	// -- tuning: the element materials --------------------------------------

	private static final float CHILL_RIME_PER_AREA_PER_SECOND = 0.3f;
	/**
	 * Rime and snow rates are per square block per second. A radius of 4 covers about 50.3 square
	 * blocks, which gives roughly 15 rime pixels and 6 snowflakes a second.
	 */
	private static final int CHILL_RIME_LIFE_TICKS = 36;
	private static final float CHILL_RIME_HOLD = 0.6f;
	private static final float CHILL_RIME_PEAK_ALPHA = 0.75f;
	private static final float CHILL_SNOW_PER_AREA_PER_SECOND = 0.12f;
	private static final double CHILL_SNOW_MIN_HEIGHT = 0.5;
	private static final double CHILL_SNOW_MAX_HEIGHT = 1.0;
	private static final double CHILL_SNOW_DRIFT = 0.004;
	private static final double CHILL_SNOW_FALL_SPEED = 0.014;
	private static final int CHILL_SNOW_LIFE_TICKS = 30;
	private static final float CHILL_SNOW_HOLD = 0.6f;

	/**
	 * At radius 3 the area is about 28.3 square blocks, which gives about 14 glow pixels a second.
	 */
	private static final float HEAL_GLOW_PER_AREA_PER_SECOND = 0.5f;
	private static final int HEAL_GLOW_LIFE_TICKS = 26;
	private static final float HEAL_GLOW_HOLD = 0.4f;
	private static final float HEAL_GLOW_PEAK_ALPHA = 0.7f;

	/** Mana motes drawn from each player inside the aura, per second. */
	private static final float MANA_MOTES_PER_PLAYER_PER_SECOND = 14f;
	/**
	 * One color is picked per player on each tick that player gets motes, and that player's whole
	 * batch uses it.
	 */
	private static final int[] MANA_COLORS = {0xCFE0FF, 0x7FA2FF, 0x3B5BFF};

	/** Fiery inward sparks while blast wave winds up. */
	private static final float BLAST_CHARGE_PIXELS_PER_SECOND = 40f;
	/**
	 * Charge sparks start between 90% and 105% of the radius, so some begin just outside the
	 * boundary before moving inward at 0.08 per tick.
	 */
	private static final double BLAST_CHARGE_MIN_START_SHARE = 0.9;
	private static final double BLAST_CHARGE_MAX_START_SHARE = 1.05;
	private static final double BLAST_CHARGE_INWARD_SPEED = 0.08;
	private static final int BLAST_CHARGE_LIFE_TICKS = 10;
	private static final float BLAST_CHARGE_HOLD = 0.3f;

	// -- tuning: the one-shots ----------------------------------------------

	private static final int BLAST_RING_PIXELS = 220;
	/**
	 * Gold base color. paletteOf turns it into a palette for blasts that are not hostile.
	 */
	private static final int FRIENDLY_BLAST_RGB = 0xFFD54A;
	/**
	 * Outward speed is the radius divided by BLAST_RING_TICKS, so the front nears the radius in
	 * about nine ticks. Each pixel lives 9 + 6 = 15 ticks.
	 */
	private static final int BLAST_RING_TICKS = 9;
	private static final int BLAST_RING_EXTRA_LIFE_TICKS = 6;
	private static final double BLAST_RING_START_DISTANCE = 0.6;
	private static final double BLAST_RING_DRAG = 0.97;
	private static final double BLAST_RING_MAX_HEIGHT = 0.3;
	private static final float BLAST_RING_FLAT_SHARE = 0.6f;
	private static final float BLAST_RING_HOLD = 0.5f;

	private static final int COLLAPSE_PIXELS = 120;
	/**
	 * Collapse speed is radius / 12 per tick, so radius 6 gives 0.5 blocks a tick inward.
	 */
	private static final double COLLAPSE_SPEED_SHARE_OF_RADIUS = 1d / 12d;
	private static final double COLLAPSE_DRAG = 0.9;
	private static final int COLLAPSE_LIFE_TICKS = 14;
	private static final float COLLAPSE_HOLD = 0.4f;

	/**
	 * Shards start 0.6 to 0.9 above the line from the champion to the player and move 0.12 per
	 * tick horizontally.
	 */
	private static final int REFLECT_SHARD_PIXELS = 26;
	private static final double REFLECT_SHARD_MIN_HEIGHT = 0.6;
	private static final double REFLECT_SHARD_MAX_HEIGHT = 0.9;
	private static final double REFLECT_SHARD_SPEED = 0.12;
	private static final int REFLECT_SHARD_LIFE_TICKS = 8;
	private static final float REFLECT_SHARD_HOLD = 0.3f;
	private static final int[] REFLECT_SHARD_COLORS = {0xF6C8FF, 0xDA8CFF, 0xB05CF2};

	/** Radius at which the look's spawn ring pixel count applies unscaled. */
	private static final double SPAWN_RING_REFERENCE_RADIUS = 4.0;

	/** Shape of the ring drawn when the aura appears. */
	private static final NovaWaveParticles.WaveShape SPAWN_RING_SHAPE =
			new NovaWaveParticles.WaveShape(12, 0.8, 6, 0);

	/**
	 * Used only by spawnManaMotes to turn a per-second rate into a per-tick expectation.
	 */
	private static final float TICKS_PER_SECOND = 20f;

	private ChampionAuraParticles() {
	}

	/**
	 * Spawns one tick of ambient aura particles; a radius of zero or less draws nothing. The edge,
	 * the motes and the crackle run for every aura, with buff auras getting rising motes and all
	 * others inward motes. The aura value then adds at most one element material, and values not
	 * listed add nothing. blastCharge is read only for BLAST_WAVE.
	 */
	public static void tick(ClientLevel level, Entity champion, ChampionAura aura,
			ChampionAuraFloorVisual visual, float radius, float blastCharge) {
		if (radius <= 0) {
			return;
		}

		var look = visual.auraLook();
		int[] palette = ChampionAuraLook.paletteOf(visual.auraColor());
		Vec3 center = champion.m_20182_();
		// This floor height under the center is passed to every floorNear lookup below as the
		// reference height.
		double floorY = FloorPlacement.floorBelow(level, center);
		// The pulse is sampled at the level's current game time through AnimationTicks. It only
		// changes the peak alpha of the edge sparks.
		float pulse = look.pulseAt(AnimationTicks.of(level.m_46467_(), 0));

		// Edge sparks are spawned every tick along the boundary.
		spawnEdge(level, center, floorY, radius, palette, look, pulse);

		// Disk area for the per-area rates: radius 4 gives about 50.27.
		float area = (float) (Math.PI * radius * radius);

		if (aura.isBuff()) {
			spawnRisingMotes(level, center, floorY, radius, area, palette, look);
		} else {
			spawnInwardMotes(level, center, floorY, radius, area, palette, look);
		}
		spawnCrackle(level, center, floorY, radius, look);

		switch (aura) {
			case POISONOUS -> EffectCloudParticles.spawnToxic(level, center, floorY, radius, area);
			case CHILLING -> spawnChill(level, center, floorY, radius, area);
			case HEALING -> spawnHealGlow(level, center, floorY, radius, area);
			case MANA_STEAL -> spawnManaMotes(level, champion, radius, visual);
			case BLAST_WAVE -> spawnBlastCharge(level, center, floorY, radius, blastCharge);
			default -> {
			}
		}
	}

	// -- ground materials ---------------------------------------------------

	private static void spawnEdge(ClientLevel level, Vec3 center, double floorY, float radius,
			int[] palette, ChampionAuraLook look, float pulse) {
		// The circumference scales the per-block rate. Radius 4 gives about 25.1 blocks, so a look
		// asking for 2 pixels per block per second asks for about 50 a second.
		float edgeLength = (float) (2 * Math.PI) * radius;
		int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, look.edgePixelsPerBlockPerSecond() * edgeLength);
		for (; pixels > 0; pixels--) {
			double angle = RANDOM.nextDouble() * Math.PI * 2;
			double x = center.f_82479_ + Math.cos(angle) * radius;
			double z = center.f_82481_ + Math.sin(angle) * radius;
			// A NaN height means no floor was found near this rim point. The pixel is dropped
			// without a retry, so fewer pixels can appear than were rolled.
			double y = FloorPlacement.floorNear(level, x, floorY, z);
			if (Double.isNaN(y)) {
				continue;
			}
			// Edge pixels have zero velocity and lie flat 0.03 above the floor, drawn as a single
			// pixel.
			NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, x, y, z,
							0, 0, 0, 1, 0, EDGE_LIFE_TICKS, palette, RANDOM)
							.lyingFlat(0.03f)
							.withHold(EDGE_HOLD)
							.withFadeIn(FADE_IN_SHARE)
							.withPeakAlpha(EDGE_PEAK_BASE + EDGE_PEAK_FROM_PULSE * pulse)
							.withPixels(1),
					x, y, z, RANDOM);
		}
	}

	private static void spawnRisingMotes(ClientLevel level, Vec3 center, double floorY, float radius,
			float area, int[] palette, ChampionAuraLook look) {
		// Same per-area rate as the inward motes. Only the direction of motion and the lifetime
		// differ.
		float rate = look.motesPerAreaPerSecond() * area;
		// Life is the number of ticks needed to climb moteHeight at moteSpeed. Height 1.5 at 0.05
		// per tick gives 30, while 0.2 at 0.05 gives 4, which is raised to 10.
		int life = Mth.m_14045_((int) Math.round(look.moteHeight() / look.moteSpeed()),
				BUFF_MOTE_MIN_LIFE_TICKS, BUFF_MOTE_MAX_LIFE_TICKS);
		for (int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, rate); pixels > 0; pixels--) {
			var spot = AuraSpot.random(level, center, floorY, radius);
			if (!spot.hasFloor()) {
				continue; // no floor under this spot
			}
			// Motes start a little above the floor and move straight up at moteSpeed, while
			// addOnFloor receives the bare floor height.
			NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, spot.x(), spot.floorY() + BUFF_MOTE_START_HEIGHT, spot.z(),
							0, look.moteSpeed(), 0, 1, 0, life, palette, RANDOM)
							.withHold(BUFF_MOTE_HOLD)
							.withFadeIn(FADE_IN_SHARE)
							.withPeakAlpha(MOTE_PEAK_ALPHA),
					spot.x(), spot.floorY(), spot.z(), RANDOM);
		}
	}

	private static void spawnInwardMotes(ClientLevel level, Vec3 center, double floorY, float radius,
			float area, int[] palette, ChampionAuraLook look) {
		// Low motes lie flat on the floor instead of floating just above it.
		boolean lyingFlat = look.moteHeight() < FLAT_MOTE_MAX_HEIGHT;
		float rate = look.motesPerAreaPerSecond() * area;
		for (int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, rate); pixels > 0; pixels--) {
			var spot = AuraSpot.random(level, center, floorY, radius);
			if (!spot.hasFloor()) {
				continue;
			}
			// The spot sits at cos(angle), sin(angle) from the center, so negating both points the
			// mote back inward. With moteSpeed 0.05, a spot due east moves -0.05 on x each tick.
			double inward = -Math.cos(spot.angle()) * look.moteSpeed();
			double inwardZ = -Math.sin(spot.angle()) * look.moteSpeed();
			// Height is 0.03 plus a random share of moteHeight. A flat mote instead starts on the
			// floor and passes this height to lyingFlat.
			double height = DAMAGE_MOTE_START_HEIGHT + RANDOM.nextDouble() * look.moteHeight();
			var mote = new DelayedPixelParticle(level, spot.x(),
							spot.floorY() + (lyingFlat ? 0 : height), spot.z(),
							inward, 0, inwardZ, 1, 0, DAMAGE_MOTE_LIFE_TICKS, palette, RANDOM)
							.withHold(DAMAGE_MOTE_HOLD)
							.withFadeIn(FADE_IN_SHARE)
							.withPeakAlpha(MOTE_PEAK_ALPHA)
							.followingFloor(spot.floorY());
			if (lyingFlat) {
				mote.lyingFlat((float) height);
			}
			NovaWaveParticles.addOnFloor(mote, spot.x(), spot.floorY(), spot.z(), RANDOM);
		}
	}

	private static void spawnCrackle(ClientLevel level, Vec3 center, double floorY, float radius,
			ChampionAuraLook look) {
		// crackle works as a per-tick chance, so 0.25 fires on about one tick in four. A value of
		// zero or less returns before any random draw.
		if (look.crackle() <= 0 || RANDOM.nextFloat() >= look.crackle()) {
			return;
		}
		// A short dash along the boundary - white sparks shooting upward.
		double angle = RANDOM.nextDouble() * Math.PI * 2;
		for (int i = 0; i < CRACKLE_PIXELS; i++) {
			// Each pixel lands within ±0.06 radians of one chosen angle, which makes a short dash
			// on the rim instead of scattered sparks.
			double segment = angle + (RANDOM.nextDouble() - 0.5) * CRACKLE_SPREAD_RADIANS;
			double x = center.f_82479_ + Math.cos(segment) * radius;
			double z = center.f_82481_ + Math.sin(segment) * radius;
			double y = FloorPlacement.floorNear(level, x, floorY, z);
			if (Double.isNaN(y)) {
				continue;
			}
			// Pixels start 0.03 to 0.28 above the floor and rise 0.01 to 0.03 per tick.
			NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, x,
							y + 0.03 + RANDOM.nextDouble() * CRACKLE_MAX_START_HEIGHT, z,
							0, NovaWaveParticles.between(RANDOM, CRACKLE_MIN_RISE, CRACKLE_MAX_RISE), 0, 1, 0,
							CRACKLE_MIN_LIFE_TICKS + RANDOM.nextInt(CRACKLE_LIFE_SPREAD_TICKS), CRACKLE_COLORS, RANDOM)
							.withHold(CRACKLE_HOLD)
							.withFadeIn(FADE_IN_SHARE)
							.withPixels(1),
					x, y, z, RANDOM);
		}
	}

	/**
	 * Two independent rolls per tick: flat, motionless rime pixels on the floor, then falling
	 * snowflakes. Both use random spots over the whole disk.
	 */
	private static void spawnChill(ClientLevel level, Vec3 center, double floorY, float radius, float area) {
		for (int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, CHILL_RIME_PER_AREA_PER_SECOND * area);
			 pixels > 0; pixels--) {
			var spot = AuraSpot.random(level, center, floorY, radius);
			if (!spot.hasFloor()) {
				continue;
			}
			NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, spot.x(), spot.floorY(), spot.z(),
							0, 0, 0, 1, 0, CHILL_RIME_LIFE_TICKS, NovaWaveParticles.RIME_COLORS, RANDOM)
							.lyingFlat(0.025f)
							.withHold(CHILL_RIME_HOLD)
							.withFadeIn(FADE_IN_SHARE)
							.withPeakAlpha(CHILL_RIME_PEAK_ALPHA)
							.withPixels(1),
					spot.x(), spot.floorY(), spot.z(), RANDOM);
		}
		// Snowflakes over the whole field, not just the rim.
		for (int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, CHILL_SNOW_PER_AREA_PER_SECOND * area);
			 pixels > 0; pixels--) {
			var spot = AuraSpot.random(level, center, floorY, radius);
			if (!spot.hasFloor()) {
				continue;
			}
			// Flakes start 0.5 to 1.0 above their spot's floor, drift up to 0.004 sideways on each
			// axis and fall 0.014 per tick.
			NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, spot.x(),
							spot.floorY() + NovaWaveParticles.between(RANDOM, CHILL_SNOW_MIN_HEIGHT, CHILL_SNOW_MAX_HEIGHT),
							spot.z(),
							NovaWaveParticles.between(RANDOM, -CHILL_SNOW_DRIFT, CHILL_SNOW_DRIFT),
							-CHILL_SNOW_FALL_SPEED,
							NovaWaveParticles.between(RANDOM, -CHILL_SNOW_DRIFT, CHILL_SNOW_DRIFT),
							1, 0, CHILL_SNOW_LIFE_TICKS, NovaWaveParticles.SNOW_COLORS, RANDOM)
							.withPixels(1)
							.withHold(CHILL_SNOW_HOLD)
							.withFadeIn(FADE_IN_SHARE)
							// Snow stops just above the floor it fell onto.
							.betweenHeights(spot.floorY() + 0.02, Double.POSITIVE_INFINITY),
					spot.x(), spot.floorY(), spot.z(), RANDOM);
		}
	}

	/**
	 * Motionless healing-colored pixels lying flat 0.025 above the floor at random spots across
	 * the disk, at 0.5 per square block per second.
	 */
	private static void spawnHealGlow(ClientLevel level, Vec3 center, double floorY, float radius, float area) {
		for (int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, HEAL_GLOW_PER_AREA_PER_SECOND * area);
			 pixels > 0; pixels--) {
			var spot = AuraSpot.random(level, center, floorY, radius);
			if (!spot.hasFloor()) {
				continue;
			}
			NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, spot.x(), spot.floorY(), spot.z(),
							0, 0, 0, 1, 0, HEAL_GLOW_LIFE_TICKS, NovaWaveParticles.HEAL_COLORS, RANDOM)
							.lyingFlat(0.025f)
							.withHold(HEAL_GLOW_HOLD)
							.withFadeIn(FADE_IN_SHARE)
							.withPeakAlpha(HEAL_GLOW_PEAK_ALPHA),
					spot.x(), spot.floorY(), spot.z(), RANDOM);
		}
	}

	// -- kinetic readings of the aura's own behavior ------------------------

	private static void spawnManaMotes(ClientLevel level, Entity champion, float radius,
			ChampionAuraFloorVisual visual) {
		// The center is read from the champion here because tick does not pass it to this method.
		Vec3 center = champion.m_20182_();
		float heightLimit = visual.auraHeightLimit();
		// Expected motes per player per tick: 14 / 20 = 0.7.
		float expected = MANA_MOTES_PER_PLAYER_PER_SECOND / TICKS_PER_SECOND;
		// Spectators, and players outside the aura's cylinder, get no motes.
		for (Player player : level.m_6907_()) {
			if (player.m_5833_() || !isInside(center, player.m_20182_(), radius, heightLimit)) {
				continue;
			}
			// The count is the integer part, plus one more with a probability equal to the
			// fraction. For 0.7 the count is 0 or 1, and it is 1 on about 70% of ticks, so the
			// average matches the per-second rate.
			int count = (int) expected + (RANDOM.nextFloat() < expected - (int) expected ? 1 : 0);
			if (count <= 0) {
				continue;
			}
			// The count and one color from MANA_COLORS go to LuckyHitDrainParticle.spawnTowards,
			// together with the player's position and the champion's m_142049_ value.
			LuckyHitDrainParticle.spawnTowards((ParticleOptions) ModParticles.LUCKY_HIT_MANA.get(), player.m_20182_(),
					champion.m_142049_(), MANA_COLORS[RANDOM.nextInt(MANA_COLORS.length)], count);
		}
	}

	/**
	 * Cylinder test that compares squared horizontal distance against the squared radius, so no
	 * square root is needed, and the vertical gap against heightLimit. Both bounds are inclusive,
	 * so at radius 5 a player at dx 3, dz 4 counts as inside.
	 */
	private static boolean isInside(Vec3 center, Vec3 position, float radius, float heightLimit) {
		double dx = position.f_82479_ - center.f_82479_;
		double dz = position.f_82481_ - center.f_82481_;
		return dx * dx + dz * dz <= radius * radius
				&& Math.abs(position.f_82480_ - center.f_82480_) <= heightLimit;
	}

	private static void spawnBlastCharge(ClientLevel level, Vec3 center, double floorY, float radius,
			float charge) {
		// No charge means no sparks. Charge also scales the rate linearly, so a charge of 0.5
		// gives 20 sparks a second.
		if (charge <= 0) {
			return;
		}
		float rate = BLAST_CHARGE_PIXELS_PER_SECOND * charge;
		for (int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, rate); pixels > 0; pixels--) {
			double angle = RANDOM.nextDouble() * Math.PI * 2;
			double distance = radius * NovaWaveParticles.between(RANDOM, BLAST_CHARGE_MIN_START_SHARE, BLAST_CHARGE_MAX_START_SHARE);
			double x = center.f_82479_ + Math.cos(angle) * distance;
			double z = center.f_82481_ + Math.sin(angle) * distance;
			double y = FloorPlacement.floorNear(level, x, floorY, z);
			if (Double.isNaN(y)) {
				continue;
			}
			// Sparks lie flat and move toward the center. followingFloor receives the floor height
			// found at their start.
			NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, x, y, z,
							-Math.cos(angle) * BLAST_CHARGE_INWARD_SPEED, 0, -Math.sin(angle) * BLAST_CHARGE_INWARD_SPEED,
							1, 0, BLAST_CHARGE_LIFE_TICKS, NovaWaveParticles.FIRE_RING_COLORS, RANDOM)
							.lyingFlat(0.03f)
							.withHold(BLAST_CHARGE_HOLD)
							.withFadeIn(FADE_IN_SHARE)
							.followingFloor(y),
					x, y, z, RANDOM);
		}
	}

	// -- one-shots ----------------------------------------------------------

	public static void spawnBlast(ClientLevel level, Vec3 center, float radius) {
		// Always uses the hostile fire colors with the default pixel count and flat share.
		spawnBlast(level, center, radius, NovaWaveParticles.FIRE_RING_COLORS, BLAST_RING_PIXELS, BLAST_RING_FLAT_SHARE);
	}

	/** A blast ring in red fire from a hostile champion, or in gold from a player's aura. */
	public static void spawnBlast(ClientLevel level, Vec3 center, float radius, boolean hostile) {
		int[] colors = hostile ? NovaWaveParticles.FIRE_RING_COLORS : ChampionAuraLook.paletteOf(FRIENDLY_BLAST_RGB);
		spawnBlast(level, center, radius, colors, BLAST_RING_PIXELS, BLAST_RING_FLAT_SHARE);
	}

	/** The blast ring in the given colours, pixel count (before the particle setting) and share lying flat. */
	public static void spawnBlast(ClientLevel level, Vec3 center, float radius, int[] colors, int ringPixels, float flatShare) {
		// Unlike the ambient spawners, ring pixels are never dropped for a missing floor. Every
		// one of them uses this single floor height below the center.
		double floorY = FloorPlacement.floorBelow(level, center);
		// The count passes through NovaWaveParticles.scaled, which is the particle setting the doc
		// comment refers to.
		int pixels = NovaWaveParticles.scaled(ringPixels);
		for (int i = 0; i < pixels; i++) {
			double angle = RANDOM.nextDouble() * Math.PI * 2;
			// Speed is 0.9 to 1.15 times radius / 9 per tick, so radius 4.5 gives 0.45 to 0.575.
			double speed = radius / BLAST_RING_TICKS * NovaWaveParticles.between(RANDOM, 0.9, 1.15);
			// Pixels start 0.6 out from the center rather than at it.
			double startX = center.f_82479_ + Math.cos(angle) * BLAST_RING_START_DISTANCE;
			double startZ = center.f_82481_ + Math.sin(angle) * BLAST_RING_START_DISTANCE;
			// A flatShare of 0.6 puts about 60% of pixels flat on the floor. The rest start 0.03
			// to 0.33 above it.
			boolean onFloor = RANDOM.nextFloat() < flatShare;
			double y = onFloor ? floorY : floorY + 0.03 + RANDOM.nextDouble() * BLAST_RING_MAX_HEIGHT;

			var pixel = new DelayedPixelParticle(level, startX, y, startZ,
					Math.cos(angle) * speed, 0, Math.sin(angle) * speed, BLAST_RING_DRAG,
					0, BLAST_RING_TICKS + BLAST_RING_EXTRA_LIFE_TICKS,
					colors, RANDOM)
					.withHold(BLAST_RING_HOLD)
					.withFadeIn(FADE_IN_SHARE)
					.followingFloor(floorY);
			if (onFloor) {
				pixel.lyingFlat(0.03f);
			}
			NovaWaveParticles.addOnFloor(pixel, startX, floorY, startZ, RANDOM);
		}
	}

	/**
	 * Ring of pixels in the aura's color marking where the aura appears.
	 */
	public static void spawnAppearRing(ClientLevel level, Vec3 center, float radius, int auraColor,
			ChampionAuraLook look) {
		// Pixel count scales with the radius.
		int pixels = (int) Math.round(look.spawnRingPixels() * radius / SPAWN_RING_REFERENCE_RADIUS);
		// Example: a look with 40 spawn-ring pixels at radius 6 gives round(40 × 6 / 4) = 60
		// pixels, and at radius 2 gives 20.
		NovaWaveParticles.spawnRing(level, center, radius, SPAWN_RING_SHAPE, pixels,
				ChampionAuraLook.paletteOf(auraColor), RANDOM);
	}

	/** Pixels on the boundary rushing inward as the aura collapses. */
	public static void spawnCollapse(ClientLevel level, Vec3 center, float radius, int auraColor) {
		// Pixels start on the rim at random angles and rush inward. Rim points with no floor are
		// dropped, so fewer pixels than the scaled count can appear.
		double floorY = FloorPlacement.floorBelow(level, center);
		int[] palette = ChampionAuraLook.paletteOf(auraColor);
		int pixels = NovaWaveParticles.scaled(COLLAPSE_PIXELS);
		double speed = radius * COLLAPSE_SPEED_SHARE_OF_RADIUS;
		for (int i = 0; i < pixels; i++) {
			double angle = RANDOM.nextDouble() * Math.PI * 2;
			double x = center.f_82479_ + Math.cos(angle) * radius;
			double z = center.f_82481_ + Math.sin(angle) * radius;
			double y = FloorPlacement.floorNear(level, x, floorY, z);
			if (Double.isNaN(y)) {
				continue;
			}
			NovaWaveParticles.addOnFloor(new DelayedPixelParticle(level, x, y, z,
							-Math.cos(angle) * speed, 0, -Math.sin(angle) * speed, COLLAPSE_DRAG,
							0, COLLAPSE_LIFE_TICKS, palette, RANDOM)
							.lyingFlat(0.03f)
							.withHold(COLLAPSE_HOLD)
							.withFadeIn(FADE_IN_SHARE)
							.followingFloor(y),
					x, y, z, RANDOM);
		}
	}

	/** Shards along the line from the champion to the player, drifting toward the player. */
	public static void spawnReflectShards(ClientLevel level, Entity champion, Entity player) {
		// toward is the full offset from the champion to the player and is used unnormalized, so
		// the shards spread along its whole length.
		Vec3 from = champion.m_20182_();
		Vec3 toward = player.m_20182_().m_82546_(from);
		// The y part is zeroed so the drift is horizontal. The flattened offset is normalized only
		// when the m_165925_ check exceeds 1e-6; otherwise Vec3.f_82478_ is used.
		Vec3 direction = toward.m_165925_() > 1e-6 ? new Vec3(toward.f_82479_, 0, toward.f_82481_).m_82541_() : Vec3.f_82478_;
		int pixels = NovaWaveParticles.scaled(REFLECT_SHARD_PIXELS);
		for (int i = 0; i < pixels; i++) {
			// A random point on the line from the champion toward the player, raised a little.
			double along = RANDOM.nextDouble();
			// along lies in [0, 1), so points range from the champion up to the player without
			// quite reaching it, and y follows the line's slope.
			double x = from.f_82479_ + toward.f_82479_ * along;
			double z = from.f_82481_ + toward.f_82481_ * along;
			double y = from.f_82480_ + toward.f_82480_ * along + NovaWaveParticles.between(RANDOM, REFLECT_SHARD_MIN_HEIGHT, REFLECT_SHARD_MAX_HEIGHT);
			// Shards go through add rather than addOnFloor, and no floor lookup is made for them.
			NovaWaveParticles.add(new DelayedPixelParticle(level, x, y, z,
					direction.f_82479_ * REFLECT_SHARD_SPEED, 0, direction.f_82481_ * REFLECT_SHARD_SPEED, 1,
					0, REFLECT_SHARD_LIFE_TICKS, REFLECT_SHARD_COLORS, RANDOM)
					.withHold(REFLECT_SHARD_HOLD)
					.withFadeIn(FADE_IN_SHARE));
		}
	}

	/**
	 * A random spot in the aura's disk with the floor height found near it, NaN when there is
	 * none. The angle lets spawnInwardMotes aim its motes back at the center.
	 */
	private record AuraSpot(double x, double floorY, double z, double angle) {
		static AuraSpot random(ClientLevel level, Vec3 center, double floorY, float radius) {
			double angle = RANDOM.nextDouble() * Math.PI * 2;
			// sqrt keeps the spots spread over the AREA instead of clumped at the middle.
			double distance = Math.sqrt(RANDOM.nextDouble()) * radius;
			double x = center.f_82479_ + Math.cos(angle) * distance;
			double z = center.f_82481_ + Math.sin(angle) * distance;
			return new AuraSpot(x, FloorPlacement.floorNear(level, x, floorY, z), z, angle);
		}

		/**
		 * Callers check this before using floorY, and they skip spots that have no floor.
		 */
		boolean hasFloor() {
			return !Double.isNaN(floorY);
		}
	}
}
