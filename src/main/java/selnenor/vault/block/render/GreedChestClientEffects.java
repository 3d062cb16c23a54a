/*
 * Client-only particle effects for greed chests that are still locked for the local player.
 * tickLocked runs once per client tick for each chest. It returns on a non-client level or the
 * minimal particle setting. Otherwise it spawns a drip every sixth tick of the level clock, a
 * sparkle every sixteenth tick on the ALL setting, and then rising motes when the local player is
 * near. popBeam is a one-shot burst whose column is read from GreedChestRenderer's beam constants,
 * so the pixels land on the drawn beam. Pops and motes share RANDOM; drips draw from the level's
 * own random field.
 */
package selnenor.vault.block.render;

import selnenor.vault.block.entity.GreedChestTileEntity;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.particles.GreedPixelBaseParticle;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Greed Chest particle effects: the golden drip around a locked chest, the one-shot beam "pop",
 * and the gold motes that rise off a locked chest. Particle colours use the
 * {@link GreedPixelBaseParticle#GOLD_COLORS gold palette}.
 */
@OnlyIn(Dist.CLIENT)
public final class GreedChestClientEffects {
	/**
	 * Seeded from the nano clock and shared by every chest, so pop and mote positions are not
	 * repeatable between runs.
	 */
	private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

	// --- locked-chest drip ---

	/** A drip spawns every this many ticks. */
	private static final int DRIP_INTERVAL_TICKS = 6;

	/** Every this many ticks a small sparkle joins the drip -- only on ALL particle settings. */
	private static final int SPARKLE_INTERVAL_TICKS = 16;

	private static final int SPARKLE_PIXEL_COUNT = 5;

	/** How far a drip may start from the chest centre, in blocks. */
	private static final double DRIP_SIDE_SPREAD = 0.45;

	/** Expected number of rising motes per second. */
	private static final float MOTES_PER_SECOND = 3F;

	/** Only players within this distance (blocks) of the chest see the rising motes. */
	private static final double MOTE_DISTANCE = 32D;

	/** The mote origins are spread this far either side of the chest centre. */
	private static final double MOTE_SIDE_HALF_WIDTH = 0.5D;

	/** Motes start at least this far above the base of the block. */
	private static final double MOTE_LOWEST_HEIGHT = 0.05D;

	/** How far above {@link #MOTE_LOWEST_HEIGHT} the motes may start. */
	private static final double MOTE_HEIGHT_SPREAD = 0.4D;

	// --- beam "pop" ---

	private static final int BEAM_POP_PIXEL_COUNT = 24;

	/** Burst speed of each pop pixel. */
	private static final double BEAM_POP_SPEED = 0.12D;

	/** How far above the beam base the pop's pixel column starts. */
	private static final double BEAM_POP_LOWEST_ABOVE_BASE = 0.1D;

	private GreedChestClientEffects() {}

	/**
	 * Locked = there is a local player and they have not opened this chest.
	 */
	public static boolean isLockedForLocalPlayer(GreedChestTileEntity chest){
		Player local = Minecraft.m_91087_().f_91074_;
		// Needs a non-null chest. With no local player the chest counts as unlocked, so nothing
		// locked-only is shown.
		return local != null && !chest.isOpenedBy(local.m_142081_());
	}

	/**
	 * Client tick for a locked chest: drips, occasional sparkles and rising motes.
	 */
	public static void tickLocked(GreedChestTileEntity chest){
		// The pattern match is false for a null level as well as a non-client one, so either case
		// spawns nothing.
		if(!(chest.m_58904_() instanceof ClientLevel world)) return;

		// the minimal particle setting turns these effects off
		ParticleStatus status = Minecraft.m_91087_().f_91066_.f_92073_;
		if(status == ParticleStatus.MINIMAL) return;

		BlockPos pos = chest.m_58899_();
		long now = world.m_46467_();
		double cx = pos.m_123341_() + 0.5D;
		double cy = pos.m_123342_() + 0.5D;
		double cz = pos.m_123343_() + 0.5D;

		// Timing uses the level time modulo the interval, not a per-chest counter, so all locked
		// chests drip on the same ticks. For example, times 48 and 96 suit both intervals and get
		// a drip and a sparkle together.
		if(now % DRIP_INTERVAL_TICKS == 0L){
			// Mapping nextDouble to [-1, 1) keeps each drip within 0.45 of the centre, inside the
			// block. It starts 0.9 above the block's base.
			double dx = cx + (world.f_46441_.nextDouble() * 2D - 1D) * DRIP_SIDE_SPREAD;
			double dz = cz + (world.f_46441_.nextDouble() * 2D - 1D) * DRIP_SIDE_SPREAD;
			GreedDripParticle.spawnDrip(world, dx, cy + 0.4D, dz);
		}

		// MINIMAL has already returned, so the DECREASED setting gets drips and motes but no
		// sparkles.
		if(status == ParticleStatus.ALL && now % SPARKLE_INTERVAL_TICKS == 0L)
			GreedDripParticle.spawnSparkle(world, cx, cy + 0.6D, cz, SPARKLE_PIXEL_COUNT);

		spawnRisingMotes(world, pos, cx, cz);
	}

	/**
	 * One-shot burst of gold pixels spread along the beam's column above the chest.
	 */
	public static void popBeam(GreedChestTileEntity chest){
		if(!(chest.m_58904_() instanceof ClientLevel world)) return;

		BlockPos pos = chest.m_58899_();
		double cx = pos.m_123341_() + 0.5D;
		double cz = pos.m_123343_() + 0.5D;
		double baseY = pos.m_123342_() + GreedChestRenderer.BEAM_BASE_HEIGHT
				+ BEAM_POP_LOWEST_ABOVE_BASE;
		double height = GreedChestRenderer.BEAM_SOLID_HEIGHT - BEAM_POP_LOWEST_ABOVE_BASE;

		// No MINIMAL early return here: the pixel count depends only on how
		// scaleForParticleSetting treats 24.
		int count = GreedDripParticle.scaleForParticleSetting(BEAM_POP_PIXEL_COUNT);
		for(int i = 0; i < count; i++){
			// Each pixel gets its own height. For a block at y 64 this gives 64.975 up to about
			// 66.075, because the column height is 1.2 minus 0.1.
			double y = baseY + RANDOM.nextDouble() * height;
			GreedDripParticle.spawnBurst(world, cx, y, cz, 1, BEAM_POP_SPEED,
					GreedPixelBaseParticle.GOLD_COLORS);
		}
	}

	/**
	 * Spawns this tick's share of gold motes rising from the sides of a locked chest, for
	 * players close enough to see them.
	 */
	private static void spawnRisingMotes(ClientLevel world, BlockPos pos, double cx, double cz){
		Player local = Minecraft.m_91087_().f_91074_;
		// The returned value is compared with 32 squared, which is 1024. A missing local player
		// also gets no motes.
		if(local == null || local.m_20238_(Vec3.m_82512_(pos)) > MOTE_DISTANCE * MOTE_DISTANCE) return;

		int motes = GreedDripParticle.rollPixelsThisTick(RANDOM, MOTES_PER_SECOND);
		for(int i = 0; i < motes; i++){
			// start on one of the block's four sides, at a random point along it
			double span = (RANDOM.nextDouble() * 2D - 1D) * MOTE_SIDE_HALF_WIDTH;
			// face puts the mote on a plane 0.5 from the centre, which is the block's edge, and
			// span slides it along that edge.
			double face = RANDOM.nextBoolean() ? MOTE_SIDE_HALF_WIDTH : -MOTE_SIDE_HALF_WIDTH;
			boolean onXFace = RANDOM.nextBoolean();
			// With onXFace true, span moves x and face fixes z. For example, span 0.2 and face
			// -0.5 give x = cx + 0.2 and z = cz - 0.5.
			double x = cx + (onXFace ? span : face);
			double z = cz + (onXFace ? face : span);
			// The start height stays between 0.05 and 0.45 above the base, which is the block's
			// lower half.
			double y = pos.m_123342_() + MOTE_LOWEST_HEIGHT + RANDOM.nextDouble() * MOTE_HEIGHT_SPREAD;
			GreedDripParticle.spawnRisingMote(world, x, y, z, GreedPixelBaseParticle.GOLD_COLORS);
		}
	}
}
