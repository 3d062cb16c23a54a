package selnenor.vault.client.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.client.util.color.ColorUtil;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A double-sided curtain wall drawn around a circular arena boundary: a ring of columns split into
 * rows, tinted from bottom to top, with animated bands around the ring, a rippling height fade and a
 * thin rim along the floor line.
 */
@OnlyIn(Dist.CLIENT)
public final class ArenaCurtain {
	/**
	 * Column count is round(radius × 3) clamped to 24..160. For example, radius 5 gives 24, radius
	 * 20 gives 60, and radius 60 gives 160.
	 */
	private static final double COLUMNS_PER_BLOCK_OF_RADIUS = 3.0;
	private static final int MIN_COLUMNS = 24;
	private static final int MAX_COLUMNS = 160;
	/**
	 * Rows are the steps of the colour gradient and the height fade.
	 */
	private static final int ROWS = 8;


	/** Thin rim rising from the floor line at the curtain's foot. */
	private static final double RIM_HEIGHT = 0.45;
	private static final double RIM_ALPHA = 0.85;
	/** Blocks the rim is pulled in from the wall plane. */
	private static final double RIM_INSET = 0.04;

	/** Exponent on the per-row height fade. */
	private static final double HEIGHT_FADE_POWER = 1.6;

	/** Vertical ripple on the height fade: spatial frequency per block, phase speed per second, and
	 *  depth. */
	private static final double RIPPLE_PER_BLOCK = 0.8;
	private static final double RIPPLE_SPEED = 3.0;
	private static final double RIPPLE_DEPTH = 0.25;

	/** Minimum band alpha, as a fraction of the look's peak alpha. */
	private static final double BAND_FLOOR = 0.45;

	/** Two bands multiplied together: AROUND is waves per full ring, SPEED the phase drift per second. */
	private static final double FAST_BANDS_AROUND = 9.0;
	private static final double FAST_BANDS_SPEED = 1.6;
	private static final double SLOW_BANDS_AROUND = 4.0;
	private static final double SLOW_BANDS_SPEED = -0.9;

	/** Horizontal sample nudge inside the wall face when fetching each column's light. */
	private static final double LIGHT_SAMPLE_INSET = 1.0;
	/** Height (blocks above the floor line) where each column's light is sampled. */
	private static final double LIGHT_SAMPLE_HEIGHT = 1.5;

	/**
	 * One effect's wall appearance.
	 *
	 * @param bottomRgb tint at the floor line
	 * @param topRgb    tint at the height limit
	 * @param rimRgb    tint of the thin boundary rim
	 * @param height    curtain height in blocks above the floor line
	 * @param peakAlpha the brightest band's alpha
	 */
	public record Look(int bottomRgb, int topRgb, int rimRgb, double height, double peakAlpha) {
	}

	private ArenaCurtain() {
	}

	/**
	 * Draws the curtain wall for one effect instance.
	 *
	 * @param centreX      horizontal centre of the arena
	 * @param floorY       world Y of the arena's floor line
	 * @param raisedShare  0 = hidden, 1 = fully raised
	 * @param timeSeconds  animation clock in seconds
	 * @param worldLight   sample the world light per column; otherwise the wall is drawn full bright
	 */
	public static void draw(VertexConsumer buffer, ClientLevel level, Vec3 camera, double centreX, double floorY,
			double centreZ, double radius, double raisedShare, double timeSeconds, Look look, boolean worldLight) {
		// Nothing is drawn while hidden or for a radius of zero or less.
		if (raisedShare <= 0.0 || radius <= 0.0)
			return;

		TextureAtlasSprite sprite = WhitePixelSprite.get(); // white pixel, tinted per vertex
		if (sprite == null)
			return;

		// Cubic ease-out of the raised share; height and alpha scale with it.
		double eased = 1.0 - Math.pow(1.0 - Math.min(1.0, raisedShare), 3.0);
		// raisedShare above 1 is clamped. For example, 0.5 eases to 0.875, so the wall stands at
		// 87.5% of look.height().
		double height = look.height() * eased;

		int columns = Mth.m_14045_((int) Math.round(radius * COLUMNS_PER_BLOCK_OF_RADIUS),
				MIN_COLUMNS, MAX_COLUMNS);
		// Reused for every column's light sample rather than allocating one per column.
		BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

		for (int col = 0; col < columns; col++) {
			// The last column ends at exactly 2π, so the ring closes.
			double aroundFrom = Math.PI * 2.0 * col / columns;
			double aroundTo = Math.PI * 2.0 * (col + 1) / columns;

			// Camera-relative positions are taken in double before narrowing to float.
			float fromX = (float) (centreX + Math.cos(aroundFrom) * radius - camera.f_82479_);
			float fromZ = (float) (centreZ + Math.sin(aroundFrom) * radius - camera.f_82481_);
			float toX = (float) (centreX + Math.cos(aroundTo) * radius - camera.f_82479_);
			float toZ = (float) (centreZ + Math.sin(aroundTo) * radius - camera.f_82481_);

			// Rim follows the same arc, pulled in toward the centre by RIM_INSET.
			double rimRadius = radius - RIM_INSET;
			float rimFromX = (float) (centreX + Math.cos(aroundFrom) * rimRadius - camera.f_82479_);
			float rimFromZ = (float) (centreZ + Math.sin(aroundFrom) * rimRadius - camera.f_82481_);
			float rimToX = (float) (centreX + Math.cos(aroundTo) * rimRadius - camera.f_82479_);
			float rimToZ = (float) (centreZ + Math.sin(aroundTo) * rimRadius - camera.f_82481_);

			// Each column is lit by the world light sampled just inside its own segment.
			int light = worldLight
					? lightAt(level, lightPos, centreX, floorY, centreZ, radius, (aroundFrom + aroundTo) / 2.0)
					: 0xF000F0;

			// Band alpha is taken at each column's edge angles, so neighbouring columns meet with
			// equal alpha.
			double bandFrom = band(aroundFrom, timeSeconds) * look.peakAlpha() * eased;
			double bandTo = band(aroundTo, timeSeconds) * look.peakAlpha() * eased;

			for (int row = 0; row < ROWS; row++) {
				double low = height * row / ROWS;
				double high = height * (row + 1) / ROWS;
				double shellLow = heightFade(low, height, timeSeconds);
				double shellHigh = heightFade(high, height, timeSeconds);

				int bottomRgb = ColorUtil.mixRgb(look.bottomRgb(), look.topRgb(), (float) (low / height));
				int topRgb = ColorUtil.mixRgb(look.bottomRgb(), look.topRgb(), (float) (high / height));

				// Alpha arguments follow the corner order from-bottom, from-top, to-top,
				// to-bottom.
				emitDoubleSidedQuad(buffer, sprite, fromX, toX, fromZ, toZ,
						(float) (floorY + low - camera.f_82480_),
						(float) (floorY + high - camera.f_82480_), bottomRgb, topRgb,
						alphaByte(bandFrom * shellLow), alphaByte(bandFrom * shellHigh),
						alphaByte(bandTo * shellHigh), alphaByte(bandTo * shellLow), light);
			}

			// Floor-line rim, fading out toward its top edge.
			float rimBottom = (float) (floorY - camera.f_82480_);
			float rimTop = (float) (floorY + RIM_HEIGHT * eased - camera.f_82480_);
			int rimAlpha = alphaByte(RIM_ALPHA * eased);
			// The rim is opaque at the floor and 0 at its top, and its height scales with the
			// ease.
			emitDoubleSidedQuad(buffer, sprite, rimFromX, rimToX, rimFromZ, rimToZ, rimBottom, rimTop,
					look.rimRgb(), look.rimRgb(), rimAlpha, 0, 0, rimAlpha, light);
		}
	}

	/** Band strength around the ring, in [BAND_FLOOR, 1]: a fast wave times a slow wave. */
	private static double band(double angle, double timeSeconds) {
		// Each wave lies in [0, 1], so the result lies in [0.45, 1]. The two waves drift in
		// opposite directions. At angle 0 and time 0 the result is 0.45 + 0.55 × 0.25 = 0.5875.
		double fast = 0.5 + 0.5 * Math.sin(FAST_BANDS_AROUND * angle + FAST_BANDS_SPEED * timeSeconds);
		double slow = 0.5 + 0.5 * Math.sin(SLOW_BANDS_AROUND * angle + SLOW_BANDS_SPEED * timeSeconds);
		return BAND_FLOOR + (1.0 - BAND_FLOOR) * fast * slow;
	}

	/** The curtain's fade at a given height: falloff to nothing at {@code height}, with a vertical
	 *  ripple riding it. */
	private static double heightFade(double blocksUp, double height, double timeSeconds) {
		// A height of zero or less gives share 1, which means a fade of 0.
		double share = height <= 0 ? 1.0 : Math.min(1.0, blocksUp / height);
		// The ripple stays within [0.5, 1].
		double ripple = 0.75 + 0.25 * Math.sin(RIPPLE_PER_BLOCK * blocksUp - RIPPLE_SPEED * timeSeconds);
		// Halfway up, before the ripple, (0.5)^1.6 ≈ 0.33. At full height it is 0.
		return Math.pow(1.0 - share, HEIGHT_FADE_POWER) * ripple;
	}

	/** Light sampled just inside the wall face at one segment. */
	private static int lightAt(ClientLevel level, BlockPos.MutableBlockPos lightPos, double centreX,
			double floorY, double centreZ, double radius, double angle) {
		// Clamped at 0 so a radius under one block samples at the centre, not past it.
		double sampleRadius = Math.max(0.0, radius - LIGHT_SAMPLE_INSET);
		lightPos.m_122169_(centreX + Math.cos(angle) * sampleRadius, floorY + LIGHT_SAMPLE_HEIGHT,
				centreZ + Math.sin(angle) * sampleRadius);
		return GreedPixelBaseParticle.worldLightAt(level, lightPos);
	}

	private static int alphaByte(double alpha) {
		// Clamped, then truncated: 1.0 gives 255 and 0.5 gives 127.
		return (int) (Mth.m_14008_(alpha, 0, 1) * 255.0);
	}

	/** Two quads facing opposite ways over the same shell, so the curtain shows from either side. */
	private static void emitDoubleSidedQuad(VertexConsumer buffer, TextureAtlasSprite sprite, float fromX,
			float toX, float fromZ, float toZ, float bottomY, float topY, int bottomRgb, int topRgb,
			int bottomFromAlpha, int topFromAlpha, int topToAlpha, int bottomToAlpha, int light) {
		GreedPixelBaseParticle.putVertex(buffer, sprite, fromX, bottomY, fromZ, bottomRgb >> 16 & 0xFF,
				bottomRgb >> 8 & 0xFF, bottomRgb & 0xFF, bottomFromAlpha, light);
		GreedPixelBaseParticle.putVertex(buffer, sprite, fromX, topY, fromZ, topRgb >> 16 & 0xFF,
				topRgb >> 8 & 0xFF, topRgb & 0xFF, topFromAlpha, light);
		GreedPixelBaseParticle.putVertex(buffer, sprite, toX, topY, toZ, topRgb >> 16 & 0xFF,
				topRgb >> 8 & 0xFF, topRgb & 0xFF, topToAlpha, light);
		GreedPixelBaseParticle.putVertex(buffer, sprite, toX, bottomY, toZ, bottomRgb >> 16 & 0xFF,
				bottomRgb >> 8 & 0xFF, bottomRgb & 0xFF, bottomToAlpha, light);

		// Same corners in reverse winding, so this quad faces the other way.
		GreedPixelBaseParticle.putVertex(buffer, sprite, toX, bottomY, toZ, bottomRgb >> 16 & 0xFF,
				bottomRgb >> 8 & 0xFF, bottomRgb & 0xFF, bottomToAlpha, light);
		GreedPixelBaseParticle.putVertex(buffer, sprite, toX, topY, toZ, topRgb >> 16 & 0xFF,
				topRgb >> 8 & 0xFF, topRgb & 0xFF, topToAlpha, light);
		GreedPixelBaseParticle.putVertex(buffer, sprite, fromX, topY, fromZ, topRgb >> 16 & 0xFF,
				topRgb >> 8 & 0xFF, topRgb & 0xFF, topFromAlpha, light);
		GreedPixelBaseParticle.putVertex(buffer, sprite, fromX, bottomY, fromZ, bottomRgb >> 16 & 0xFF,
				bottomRgb >> 8 & 0xFF, bottomRgb & 0xFF, bottomFromAlpha, light);
	}
}
