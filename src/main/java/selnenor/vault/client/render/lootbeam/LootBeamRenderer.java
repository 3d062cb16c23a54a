/*
 * renderOnGround is the per-frame entry for one drop: it asks LootBeams whether to draw and in
 * what colour, fades alpha near the player, then calls renderBeam and, for a grounded drop,
 * renderGroundGlow. renderBeam pushes a height-scaled pose, pushes again to rotate only the beam
 * prism, and pops both, so the caller's PoseStack comes back unchanged. Every part is drawn around
 * the current pose origin, with colours passed as packed 0xRRGGBB.
 */
package selnenor.vault.client.render.lootbeam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import selnenor.vault.init.ModRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a dropped item's loot beam -- a vertical column of its colour that fades out at both ends -- and, for items
 * on the ground, a breathing glow disc under it.
 *
 * The column is built from three prisms: a spinning beam, a still translucent glow hull and a still core.
 */
@OnlyIn(Dist.CLIENT)
public final class LootBeamRenderer {

	private static final float BEAM_RADIUS = 0.05F;
	private static final float GLOW_RADIUS = 0.060000002F;
	private static final float CORE_RADIUS = 0.020000001F;
	/**
	 * The glow hull is drawn at 40% of the column alpha, so a MODERN alpha of 0.7 gives a hull at
	 * 0.28.
	 */
	private static final float GLOW_ALPHA_SHARE = 0.4F;

	/**
	 * Each sides array holds four (x, z) points; beam and core put theirs on the axes at their
	 * radius, so their cross-section is a diamond.
	 */
	private static final float[] BEAM_SIDES = { 0.0F, BEAM_RADIUS, BEAM_RADIUS, 0.0F, -BEAM_RADIUS, 0.0F, 0.0F, -BEAM_RADIUS };
	private static final float[] GLOW_SIDES = { -GLOW_RADIUS, -GLOW_RADIUS, GLOW_RADIUS, -GLOW_RADIUS, -GLOW_RADIUS, GLOW_RADIUS, GLOW_RADIUS, GLOW_RADIUS };
	private static final float[] CORE_SIDES = { 0.0F, CORE_RADIUS, CORE_RADIUS, 0.0F, -CORE_RADIUS, 0.0F, 0.0F, -CORE_RADIUS };

	/** Indices (x1, z1, x2, z2) into a sides array, one entry per side of the column. */
	private static final int[][] QUAD_CORNERS = { { 0, 1, 2, 3 }, { 6, 7, 4, 5 }, { 2, 3, 6, 7 }, { 4, 5, 0, 1 } };

	/** Below this squared distance to the player the column fades out, so a walk-up is not a wall of colour. */
	private static final double NEAR_FADE_DISTANCE_SQR = 1.5;
	/** At or below this alpha the column is not emitted at all. */
	private static final float HIDDEN_BELOW_ALPHA = 0.05F;

	/** The spin repeats every forty ticks, turning a quarter of a circle per period. */
	private static final long SPIN_PERIOD_TICKS = 40L;
	/**
	 * Forty ticks at 2.25 degrees make 90 degrees, and the diamond beam looks the same after a
	 * quarter turn, so the jump back at each period wrap is invisible.
	 */
	private static final float SPIN_DEGREES_PER_TICK = 2.25F;
	/** The angle at a 'spinTicks' of 0. */
	private static final float SPIN_START_DEGREES = -45.0F;

	/** Lower bound on the height scale so the column never collapses flat. */
	private static final float SMALLEST_HEIGHT_SHARE = 0.02F;
	/** Lifts the glow disc off the floor so it does not z-fight the block under it. */
	private static final float GROUND_LIFT = 0.001F;
	private static final float GROUND_GLOW_CENTRE_ALPHA = 0.79F;
	/**
	 * The inner disc spans 45% of the glow radius: a radius of 0.8 gives a solid disc out to 0.36
	 * and a fading ring from there to 0.8.
	 */
	private static final float GROUND_GLOW_INNER_SHARE = 0.45F;
	/** Segments around the glow disc. */
	private static final int GROUND_GLOW_SEGMENTS = 16;
	/** The glow's breath: both its alpha and radius scale by (sin * 0.75 + 0.75) * 0.6 over the item's bob cycle. */
	private static final float GROUND_GLOW_BREATH = 0.75F;
	/**
	 * Since the sine spans -1 to 1, the breath factor runs from 0 to 1.5 and, times 0.6, scales
	 * alpha and radius between 0 and 0.9.
	 */
	private static final float GROUND_GLOW_BREATH_SCALE = 0.6F;

	private LootBeamRenderer() {}

	/**
	 * Draws {@code drop}'s beam if it has one at the current look, faded near the player, plus the ground glow while
	 * the item is on the ground.
	 */
	public static void renderOnGround(ItemEntity drop, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
		Player me = Minecraft.m_91087_().f_91074_;
		if (me == null || !LootBeams.showsOnGround(drop)) {
			return;
		}
		LootBeamLook look = LootBeams.look();
		float alpha = look.alpha();
		double distance2 = me.m_20280_(drop);
		if (distance2 < NEAR_FADE_DISTANCE_SQR) {
			// The fade is linear in squared distance: alpha 0.7 at a squared distance of 0.75
			// becomes 0.35, and below about 0.107 it falls to 0.05 or less and nothing is drawn.
			alpha *= (float) (distance2 / NEAR_FADE_DISTANCE_SQR);
		}
		if (alpha <= HIDDEN_BELOW_ALPHA) {
			return;
		}
		int rgb = LootBeams.rgbOf(drop);
		renderBeam(poseStack, buffer, rgb, alpha, 1.0F, spinTicks(drop.f_19853_.m_46467_(), partialTick), look);
		// The glow borrows the item's own 'bobOffs' cycle so it breathes in step with the bob above it.
		if (drop.m_20096_()) {
			float glowStrength = Mth.m_14031_((drop.m_32059_() + partialTick) / 10.0F + drop.f_31983_ + (float) Math.PI) * GROUND_GLOW_BREATH + GROUND_GLOW_BREATH;
			// With look alpha 0.7 and peak strength 1.5 the glow alpha reaches 0.63, and a MODERN
			// radius of 0.8 peaks at 0.72; the Math.min cap holds any brighter look at 1.
			renderGroundGlow(poseStack, buffer, rgb, Math.min(1.0F, alpha * (glowStrength * GROUND_GLOW_BREATH_SCALE)), look.groundGlowRadius() * (glowStrength * GROUND_GLOW_BREATH_SCALE));
		}
	}

	/**
	 * The spin phase in ticks: the game time folded into one spin period, plus the partial tick.
	 */
	public static float spinTicks(long worldTime, float partialTick) {
		// floorMod keeps the phase in [0, 40) even for a negative time: a time of 123 with partial
		// tick 0.5 gives 3.5.
		return Math.floorMod(worldTime, SPIN_PERIOD_TICKS) + partialTick;
	}

	/**
	 * Draws the column turned by {@code spinTicks} around its own axis, scaled to {@code heightShare} of its full
	 * height, at {@code alpha}.
	 */
	public static void renderBeam(PoseStack poseStack, MultiBufferSource buffer, int rgb, float alpha,
								  float heightShare, float spinTicks, LootBeamLook look) {
		VertexConsumer vertexBuilder = buffer.m_6299_(ModRenderTypes.LOOT_BEAM);
		float r = ((rgb >> 16) & 0xFF) / 255.0F;
		float g = ((rgb >> 8) & 0xFF) / 255.0F;
		// Unpacking 0xRRGGBB to the 0..1 range: 0xFF8000 gives r 1.0, g about 0.502 and b 0, and
		// bits above the low 24 are ignored.
		float b = (rgb & 0xFF) / 255.0F;
		// The column's centre height; a raise lifts the column rather than the origin.
		float base = 1.0F + look.raise();
		poseStack.m_85836_();
		// Scaling only y also scales base, so the column centre sinks with the share: a MODERN
		// base of 1.1 at share 0.5 sits at 0.55. The 0.02 floor keeps the matrix from going flat.
		poseStack.m_85841_(1.0F, Math.max(SMALLEST_HEIGHT_SHARE, heightShare), 1.0F);
		// Only the beam prism spins; the glow and core stay still.
		poseStack.m_85836_();
		// At spinTicks 0 the beam sits at -45 degrees, at 20 it reaches 0, and at 40 it would
		// reach 45.
		poseStack.m_85845_(Vector3f.f_122225_.m_122240_(spinTicks * SPIN_DEGREES_PER_TICK + SPIN_START_DEGREES));
		prism(vertexBuilder, poseStack.m_85850_().m_85861_(), r, g, b, alpha, base, look.fadeHeight(), BEAM_SIDES);
		poseStack.m_85849_();
		// Read after the pop, this matrix carries the height scale but no rotation, and both still
		// prisms share it.
		Matrix4f pose = poseStack.m_85850_().m_85861_();
		prism(vertexBuilder, pose, r, g, b, alpha * GLOW_ALPHA_SHARE, base, look.fadeHeight(), GLOW_SIDES);
		prism(vertexBuilder, pose, r, g, b, alpha, base, look.fadeHeight(), CORE_SIDES);
		poseStack.m_85849_();
	}

	/**
	 * Emits eight four-vertex quads, two per side: a lower one from base minus fadeHeight up to
	 * base and an upper one from base to base plus fadeHeight. For MODERN that spans 0.1 to 2.1
	 * before scaling.
	 */
	private static void prism(VertexConsumer vertexBuilder, Matrix4f pose, float r, float g, float b, float alpha,
							  float base, float fadeHeight, float[] sides) {
		for (int[] corner : QUAD_CORNERS) {
			float x1 = sides[corner[0]];
			float z1 = sides[corner[1]];
			float x2 = sides[corner[2]];
			float z2 = sides[corner[3]];
			// bottom half: full alpha from the fade floor up to the base
			vertexBuilder.m_85982_(pose, x1, base - fadeHeight, -z1).m_85950_(r, g, b, alpha).m_5752_();
			vertexBuilder.m_85982_(pose, x1, base, -z1).m_85950_(r, g, b, alpha).m_5752_();
			vertexBuilder.m_85982_(pose, x2, base, -z2).m_85950_(r, g, b, alpha).m_5752_();
			vertexBuilder.m_85982_(pose, x2, base - fadeHeight, -z2).m_85950_(r, g, b, alpha).m_5752_();
			// top: transparent at the fade point so the column doesn't end in a visible lid
			vertexBuilder.m_85982_(pose, x1, base + fadeHeight, z1).m_85950_(r, g, b, 0.0F).m_5752_();
			vertexBuilder.m_85982_(pose, x1, base, z1).m_85950_(r, g, b, alpha).m_5752_();
			vertexBuilder.m_85982_(pose, x2, base, z2).m_85950_(r, g, b, alpha).m_5752_();
			vertexBuilder.m_85982_(pose, x2, base + fadeHeight, z2).m_85950_(r, g, b, 0.0F).m_5752_();
		}
	}

	/**
	 * Draws a flat disc in 16 slices, each a solid wedge out to the inner radius plus a ring piece
	 * whose rim vertices carry alpha 0, so the colour fades outward.
	 */
	public static void renderGroundGlow(PoseStack poseStack, MultiBufferSource buffer, int rgb, float alpha, float radius) {
		VertexConsumer vertexBuilder = buffer.m_6299_(ModRenderTypes.LOOT_BEAM_GROUND_GLOW);
		Matrix4f pose = poseStack.m_85850_().m_85861_();
		float r = ((rgb >> 16) & 0xFF) / 255.0F;
		float g = ((rgb >> 8) & 0xFF) / 255.0F;
		float b = (rgb & 0xFF) / 255.0F;
		float centreAlpha = alpha * GROUND_GLOW_CENTRE_ALPHA;
		float innerRadius = radius * GROUND_GLOW_INNER_SHARE;
		for (int segment = 0; segment < GROUND_GLOW_SEGMENTS; segment++) {
			// Each slice spans 22.5 degrees, and the last ends at 2π, closing the circle.
			float a0 = segment * (float) (Math.PI * 2) / GROUND_GLOW_SEGMENTS;
			float a1 = (segment + 1) * (float) (Math.PI * 2) / GROUND_GLOW_SEGMENTS;
			float cos0 = Mth.m_14089_(a0);
			float sin0 = Mth.m_14031_(a0);
			float cos1 = Mth.m_14089_(a1);
			float sin1 = Mth.m_14031_(a1);
			// inner disc at the centre alpha
			vertexBuilder.m_85982_(pose, 0.0F, GROUND_LIFT, 0.0F).m_85950_(r, g, b, centreAlpha).m_5752_();
			vertexBuilder.m_85982_(pose, cos0 * innerRadius, GROUND_LIFT, sin0 * innerRadius).m_85950_(r, g, b, centreAlpha).m_5752_();
			vertexBuilder.m_85982_(pose, cos1 * innerRadius, GROUND_LIFT, sin1 * innerRadius).m_85950_(r, g, b, centreAlpha).m_5752_();
			vertexBuilder.m_85982_(pose, 0.0F, GROUND_LIFT, 0.0F).m_85950_(r, g, b, centreAlpha).m_5752_();
			// outer ring fading to nothing at the rim
			vertexBuilder.m_85982_(pose, cos0 * innerRadius, GROUND_LIFT, sin0 * innerRadius).m_85950_(r, g, b, centreAlpha).m_5752_();
			vertexBuilder.m_85982_(pose, cos0 * radius, GROUND_LIFT, sin0 * radius).m_85950_(r, g, b, 0.0F).m_5752_();
			vertexBuilder.m_85982_(pose, cos1 * radius, GROUND_LIFT, sin1 * radius).m_85950_(r, g, b, 0.0F).m_5752_();
			vertexBuilder.m_85982_(pose, cos1 * innerRadius, GROUND_LIFT, sin1 * innerRadius).m_85950_(r, g, b, centreAlpha).m_5752_();
		}
	}
}
