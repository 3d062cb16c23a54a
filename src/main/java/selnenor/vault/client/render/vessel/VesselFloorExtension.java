/*
 * Draws the Vessel boss fight's arena decorations for a shared boss-floor renderer and forwards
 * that renderer's lifecycle hooks to the fight state. All fight data comes from the static
 * VesselFightClient, and nothing is stored in this class. The renderer calls drawBelowTelegraphs
 * for the curtain and the void, then drawAboveTelegraphs for the spears and the tether beam.
 * lookSettings turns the fight's visual info into the telegraph styling. The floor-cleared and
 * telegraph-resolved hooks act only on floors that VesselFightClient reports as the Vessel's.
 */
package selnenor.vault.client.render.vessel;

import selnenor.vault.client.particles.ArenaCurtain;
import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The arena dressing of the Vessel fight: curtain, void, falling spears and the tether beam.
 * Everything here reads the fight state through {@link VesselFightClient}.
 */
@OnlyIn(Dist.CLIENT)
public final class VesselFloorExtension implements BossFloorExtension {

	/** Height above the floor the void is drawn at. */
	private static final float VOID_HEIGHT = 0.02f;
	/** Seed for the void's drawing — constant, so the edge stays in place. */
	private static final int VOID_DRAW_SEED = 7;
	/** Size of the void's texture tiles, in blocks. */
	private static final double VOID_TILE_SIZE = 1.0;
	/** How far past the arena wall the void is drawn. */
	private static final double VOID_DRAW_BEYOND_WALL = 2.0;
	/** How far the void shows below the wall. */
	private static final double VOID_SHOWN_BELOW_WALL = 0.05;
	/**
	 * Full curtain height in blocks, fixed in the look; how much of it shows comes from the raised
	 * share passed to drawArenaCurtain.
	 */
	private static final double CURTAIN_HEIGHT = 18.0;

	/** The tether beam's pixel density along its length. */
	private static final double BEAM_PIXELS_PER_BLOCK = 5.0;
	/**
	 * Floor on the pixel count so short beams still read as a string: a 2-block run gives floor(2
	 * × 5) = 10 pixels, which is raised to 12.
	 */
	private static final int BEAM_MIN_PIXELS = 12;
	/**
	 * Half sizes of a beam pixel and of a travelling coin; coins are drawn larger so they stand
	 * out on the string.
	 */
	private static final float BEAM_PIXEL_HALF_SIZE = 0.0375f;
	private static final float BEAM_COIN_HALF_SIZE = 0.065f;
	/** How far up the boss's body the beam starts, as a share of its height. */
	private static final double BEAM_START_HEIGHT_SHARE = 0.6;
	/** How far the beam waves up and down, in blocks. */
	private static final double BEAM_WAVE = 0.12;
	/**
	 * Packed RGB colours: red for beam points up to the midpoint, gold past it, and a separate
	 * coin colour.
	 */
	private static final int BEAM_RED = 0xD2384B;
	private static final int BEAM_GOLD = 0xFFD23F;
	private static final int BEAM_COIN = 0xF2C94C;

	/** How high above the arena floor the spear pixels spawn. */
	private static final double SPEAR_START_HEIGHT = 16.0;
	/** Length of the spear's shaft, in blocks. */
	private static final double SPEAR_LENGTH = 1.7;
	/** Spacing between the spear's pixels along its axis, in blocks. */
	private static final double SPEAR_PIXEL_STEP = 0.125;
	private static final float SPEAR_PIXEL_HALF_SIZE = 0.08f;
	private static final int SPEAR_COLOR = 0xE9D8A6;

	@Override
	public boolean hasFloorContent() {
		// Decided entirely by VesselFightClient, which keeps the floor layer active only while the
		// Vessel has something to draw.
		return VesselFightClient.hasFloorContent();
	}

	@Override
	@Nullable
	public FloorTelegraphLook.Settings lookSettings() {
		// With no Vessel fight info this returns null, so no Vessel styling is offered.
		VesselFightClient.FightInfo info = VesselFightClient.info();
		if (info == null) return null;
		VesselFightClient.VisualInfo visual = info.visual();
		// Mostly copied from the fight's visual info, plus the live phase colour and the floor Y;
		// the last value is always NaN here.
		return new FloorTelegraphLook.Settings(
				visual.cellSize(),
				visual.edgeCells(),
				visual.warnShare(),
				visual.fillAlpha(),
				visual.armedAlpha(),
				visual.holeShare(),
				visual.scorch(),
				visual.tintEdges(),
				visual.phasePalette(),
				VesselFightClient.phaseColor(),
				info.floorY(),
				Double.NaN);
	}

	@Override
	public void tick(int levelTicks) {
		VesselFightClient.tick(levelTicks);
	}

	@Override
	public void onLevelChanged() {
		VesselFightClient.clearAll();
	}

	@Override
	public void onFloorCleared(int bossId) {
		// Floor clears are broadcast for every boss, so pulls and spears are dropped only when the
		// cleared floor is the Vessel's.
		if (VesselFightClient.isVesselFloor(bossId)) {
			VesselFightClient.clearPullsAndSpears();
		}
	}

	@Override
	public void onTelegraphResolved(FloorTelegraph telegraph, float facadeAlpha) {
		// The burst plays only while the telegraph's facade is still visible and the telegraph
		// belongs to the Vessel; its echo flag is passed through.
		if (facadeAlpha > 0f && VesselFightClient.isVesselFloor(telegraph.getOwnerId())) {
			VesselFightEffects.impactBurst(telegraph.getShape(), facadeAlpha, telegraph.isEcho());
		}
	}

	@Override
	public void drawBelowTelegraphs(BossFloorLayerParticle layer, float partial) {
		VesselFightClient.FightInfo info = VesselFightClient.info();
		// Without fight info there is no centre or floor height, so nothing is drawn.
		if (info == null) return;
		// The curtain is drawn before the void within the same layer.
		drawCurtain(layer, info, partial);
		drawVoid(layer, info, partial);
	}

	@Override
	public void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderTick, float partial) {
		// Neither call needs FightInfo: spears come from VesselFightClient's list, and the beam
		// comes from the HUD state.
		drawSpears(layer, camera, renderTick);
		drawBeam(layer, camera, partial);
	}

	/** The curtain around the arena, raised as far as the fight state says. */
	private void drawCurtain(BossFloorLayerParticle layer, VesselFightClient.FightInfo info, float partial) {
		VesselFightClient.VisualInfo visual = info.visual();
		ArenaCurtain.Look look = new ArenaCurtain.Look(
				visual.curtainBottomRgb(),
				visual.curtainTopRgb(),
				visual.curtainRimRgb(),
				CURTAIN_HEIGHT,
				visual.curtainOpacity());
		// A ring of radius 28.5 around the arena centre, raised by the share interpolated with the
		// partial tick.
		layer.drawArenaCurtain(
				info.centreX(),
				info.floorY(),
				info.centreZ(),
				28.5,
				VesselFightClient.curtainRaisedShare(partial),
				look);
	}

	/** The void outside the current void radius; nothing is drawn while the radius covers the arena. */
	private void drawVoid(BossFloorLayerParticle layer, VesselFightClient.FightInfo info, float partial) {
		double hole = VesselFightClient.voidRadius(partial);
		// At a radius of 28.45 or more nothing is drawn, so the void appears only once it shrinks
		// inside the arena.
		if (hole >= 28.45) return;
		// The shape is everything outside the circle, so the void grows inward as the radius
		// shrinks.
		FloorShape shape = FloorShape.outside(info.centreX(), info.centreZ(), (float) hole);
		layer.drawFlatArea(
				shape, FloorTelegraph.Style.VOID, FloorTelegraphLook.VOID, VOID_HEIGHT,
				VOID_DRAW_SEED, info.centreX(), info.centreZ(),
				30.5,
				VOID_TILE_SIZE);
	}

	/** Each spear falls as a column of pixels, easing in until it lands on the floor. */
	private void drawSpears(BossFloorLayerParticle layer, Camera camera, double renderTick) {
		for (VesselFightClient.Spear spear : VesselFightClient.spears()) {
			// Progress is the share of the start-to-land interval that has passed, clamped to
			// 0..1. The max(1, …) avoids a division by zero when both ticks are equal. For
			// example, start 100, land 120 and render tick 110 give 0.5.
			double progress = Mth.m_14008_((renderTick - spear.startTick())
					/ Math.max(1d, spear.landTick() - spear.startTick()), 0d, 1d);
			// Quadratic ease: height = floor + 16·(1 − p²), so p = 0.5 gives floor + 12 and p = 1
			// lands on the floor; the fall starts slow and speeds up.
			double height = layer.getArenaFloorY() + SPEAR_START_HEIGHT * (1d - progress * progress);
			// Pixels stack upward from the tip at 0.125 steps: 0 to 1.625, which is 14 pixels per
			// spear.
			for (double step = 0d; step < SPEAR_LENGTH; step += SPEAR_PIXEL_STEP) {
				layer.emitFacingPixel(
						camera, spear.x(), height + step, spear.z(),
						SPEAR_PIXEL_HALF_SIZE, SPEAR_COLOR, 230, 15728880);
			}
		}
	}

	/**
	 * The tether: a wavering string of pixels between the Vessel and its target, red on the
	 * Vessel's half and gold on the target's, with coins travelling along it.
	 */
	private void drawBeam(BossFloorLayerParticle layer, Camera camera, float partial) {
		CompoundTag hud = VesselFightClient.hudState();
		// No HUD state, or no "tether" key, means no beam.
		if (hud == null || !hud.m_128441_("tether")) return;
		// The boss is looked up by the id stored in the HUD tag and must be a TheVesselEntity, or
		// nothing is drawn.
		if (!(layer.getLayerLevel().m_6815_(hud.m_128451_("bossId")) instanceof TheVesselEntity vessel)) return;
		Entity target = layer.getLayerLevel().m_6815_(vessel.getTetherTargetId());
		if (target == null) return;

		// Both endpoints are interpolated with the partial tick: the beam starts 0.6 of the way up
		// the Vessel and ends at half the target's height.
		Vec3 from = vessel.m_20318_(partial).m_82520_(0d, vessel.m_20206_() * BEAM_START_HEIGHT_SHARE, 0d);
		Vec3 to = target.m_20318_(partial).m_82520_(0d, target.m_20206_() * 0.5, 0d);
		double time = layer.getTimeSeconds();
		double run = from.m_82554_(to);
		// For example, a 10-block run gives 50 pixels; the inclusive loop below then places 51
		// points, which covers both ends.
		int pixels = Math.max(BEAM_MIN_PIXELS, (int) Math.floor(run * BEAM_PIXELS_PER_BLOCK));

		for (int i = 0; i <= pixels; i++) {
			double share = i / (double) pixels;
			// Vertical-only offset of ±0.12 that makes one and a half sine waves along the beam,
			// scrolling as time passes.
			double bow = Math.sin(share * Math.PI * 3d + time * 3d) * BEAM_WAVE;
			layer.emitFacingPixel(
					camera,
					from.f_82479_ + (to.f_82479_ - from.f_82479_) * share,
					from.f_82480_ + (to.f_82480_ - from.f_82480_) * share + bow,
					from.f_82481_ + (to.f_82481_ - from.f_82481_) * share,
					BEAM_PIXEL_HALF_SIZE,
					share > 0.5 ? BEAM_GOLD : BEAM_RED,
					242,
					15728880);
		}

		// Three coins travelling along the beam from the target towards the Vessel.
		for (int i = 0; i < 3; i++) {
			// Coins sit a third of the beam apart and advance 0.9 beam-lengths per second. Because
			// share = 1 − floatShare, they run from the target (share 1) to the Vessel; at time 0
			// the shares are 1, 2/3 and 1/3.
			double floatShare = ((time * 0.9 + i / 3d) % 1d);
			double share = 1d - floatShare;
			// Coins follow the straight line raised 0.1, without the wave.
			layer.emitFacingPixel(
					camera,
					from.f_82479_ + (to.f_82479_ - from.f_82479_) * share,
					from.f_82480_ + (to.f_82480_ - from.f_82480_) * share + 0.1,
					from.f_82481_ + (to.f_82481_ - from.f_82481_) * share,
					BEAM_COIN_HALF_SIZE,
					BEAM_COIN,
					255,
					15728880);
		}
	}
}
