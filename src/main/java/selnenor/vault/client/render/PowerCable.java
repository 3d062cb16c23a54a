/*
 * Draws flat glowing ribbons on the floor between two points. drawOnFloor drops height from the
 * span, grows the drawn length with laidShare and splits it into 1/16-block segments. For each
 * segment it samples power at both ends and emits a wide soft glow and a narrow core into the
 * GLOW_RIBBON buffer. power adds travelling pulses from pulseAt, a flicker and a bright tip while
 * the cable is being laid. arrivalKick and pulseArrivedDuringTick use PULSE_PERIOD_TICKS, which
 * matches the pulse speed and spacing.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A glowing cable drawn along the floor, with pulses travelling towards its end. */
@OnlyIn(Dist.CLIENT)
public final class PowerCable {
	/** How many ticks a cable takes to be fully laid. */
	public static final int LAY_TICKS = 14;

	/** A pulse arrives every this many ticks. */
	private static final long PULSE_PERIOD_TICKS = 10;
	/** The distance between two pulses. */
	private static final double PULSE_SPACING_BLOCKS = 2.0;
	/**
	 * With 2-block spacing, 0.2 blocks per tick brings a pulse to the end every 10 ticks, which is
	 * PULSE_PERIOD_TICKS; these three values must change together.
	 */
	private static final double PULSE_BLOCKS_PER_TICK = 0.2;
	/** A pulse is a short bright head ahead of a longer dwindling tail. */
	private static final double PULSE_TAIL_BLOCKS = 0.75;
	/**
	 * The head rises over 0.12 blocks in front of each crest.
	 */
	private static final double PULSE_HEAD_BLOCKS = 0.12;
	/** How fast the arrival kick fades between pulses. */
	private static final double ARRIVAL_KICK_DECAY_TICKS = 4.0;

	/** The power is sampled every this many blocks so the brightness can flicker along it. */
	private static final double SEGMENT_BLOCKS = 1.0 / 16.0;
	/** Sizes in blocks. */
	private static final double HEIGHT_ABOVE_FLOOR = 0.02;
	private static final double GLOW_HALF_WIDTH = 0.26;
	private static final double CORE_HALF_WIDTH = 0.06;
	/** A cable being laid burns brightest over this many blocks behind its tip. */
	private static final double LAYING_HEAD_BLOCKS = 0.4;
	private static final double FLICKER = 0.08;
	private static final float IDLE_GLOW_ALPHA = 0.3F;
	private static final float PULSE_GLOW_ALPHA = 0.5F;
	/**
	 * Alpha ranges from 0.3 to 0.8 at the glow centre and from 0.65 to 1 in the core.
	 */
	private static final float IDLE_CORE_ALPHA = 0.65F;

	/** Colours pre-derived from one colour, so drawing never re-blends. */
	public record Look(int glowRgb, int coreRgb, int hotRgb) {
		private static final float GLOW_DARK_SHARE = 0.25F;
		private static final float HOT_LIGHT_SHARE = 0.75F;

		public static Look of(int rgb) {
			// Glow mixes the colour with black at share 0.25, hot mixes it with white at share
			// 0.75, and core drops the top byte.
			return new Look(
				ColorUtil.mixRgb(rgb, 0x000000, GLOW_DARK_SHARE),
				rgb & 0xFFFFFF,
				ColorUtil.mixRgb(rgb, 0xFFFFFF, HOT_LIGHT_SHARE)
			);
		}
	}

	private PowerCable() {
	}

	/** The eased share of a cable that is laid after this many fractional ticks. */
	public static double laidShare(double ticksSinceLaid) {
		// The fraction of LAY_TICKS elapsed, with bounds 0 and 1, goes through EASE_OUT_CUBIC; 7
		// ticks gives 0.5 before easing.
		return Easing.EASE_OUT_CUBIC.calc((float) Mth.m_14008_(ticksSinceLaid / LAY_TICKS, 0, 1));
	}

	/** The brightness left by the last pulse arrival, decaying over the pulse period. */
	public static double arrivalKick(float animationTicks) {
		double ticksSinceArrival = animationTicks % PULSE_PERIOD_TICKS;
		// Is 1 at each arrival and then falls to about 0.37 after 4 ticks and about 0.08 just
		// before the next arrival.
		return Math.exp(-ticksSinceArrival / ARRIVAL_KICK_DECAY_TICKS);
	}

	/** Whether a pulse arrives during this game tick. */
	public static boolean pulseArrivedDuringTick(long gameTime) {
		// floorMod keeps the every-10-ticks pattern aligned for negative times too.
		return Math.floorMod(gameTime, PULSE_PERIOD_TICKS) == 0;
	}

	public static void drawOnFloor(
		PoseStack poseStack,
		MultiBufferSource buffers,
		Vec3 from,
		Vec3 to,
		double ticksSinceLaid,
		float animationTicks,
		Look look
	) {
		// Height differences are dropped; the ribbon lies flat at the height of from.
		Vec3 span = new Vec3(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_);
		double length = span.m_82553_();
		double laid = laidShare(ticksSinceLaid) * length;
		// Spans that are too short return before the division by length below; laid is zero when
		// laying starts.
		if (length < SEGMENT_BLOCKS || laid <= 0) {
			return;
		}

		Vec3 along = span.m_82490_(1 / length);
		// Perpendicular to along within the floor plane; it sets the ribbon's width.
		Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_);
		double floorY = from.f_82480_ + HEIGHT_ABOVE_FLOOR;
		VertexConsumer consumer = buffers.m_6299_(ModRenderTypes.GLOW_RIBBON);
		Matrix4f pose = poseStack.m_85850_().m_85861_();

		// One segment per 1/16 block and at least one, so laid 1.0 gives 16 segments.
		int segments = Math.max(1, Mth.m_14165_(laid / SEGMENT_BLOCKS));
		for (int segment = 0; segment < segments; segment++) {
			double start = laid * segment / segments;
			double end = laid * (segment + 1) / segments;
			// Power is sampled at both ends, so colour and alpha blend across each segment.
			float startPower = power(start, length, laid, animationTicks);
			float endPower = power(end, length, laid, animationTicks);
			Vec3 startPoint = new Vec3(from.f_82479_ + along.f_82479_ * start, floorY, from.f_82481_ + along.f_82481_ * start);
			Vec3 endPoint = new Vec3(from.f_82479_ + along.f_82479_ * end, floorY, from.f_82481_ + along.f_82481_ * end);
			// Glow is emitted first, so the core follows it in the same buffer.
			drawGlow(consumer, pose, startPoint, endPoint, side, startPower, endPower, look.glowRgb());
			drawCore(consumer, pose, startPoint, endPoint, side, startPower, endPower, look);
		}
	}

	public static void drawSquareOnFloor(
		PoseStack poseStack,
		MultiBufferSource buffers,
		Vec3 centre,
		double halfSize,
		double ticksSinceLaid,
		float animationTicks,
		Look look
	) {
		Vec3[] corners = {
			centre.m_82520_(-halfSize, 0, -halfSize),
			centre.m_82520_(halfSize, 0, -halfSize),
			centre.m_82520_(halfSize, 0, halfSize),
			centre.m_82520_(-halfSize, 0, halfSize)
		};
		for (int side = 0; side < corners.length; side++) {
			// The modulo joins the last corner back to the first; all four edges share
			// ticksSinceLaid, so they lay together, each growing from its own starting corner.
			drawOnFloor(poseStack, buffers, corners[side], corners[(side + 1) % corners.length], ticksSinceLaid, animationTicks, look);
		}
	}

	/**
	 * The power along the cable: pulses travelling towards its end, a bright tip while it is
	 * still being laid, and a flicker on top.
	 */
	private static float power(double fromStart, double length, double laid, double animationTicks) {
		// Distance is measured from the end, so the pulses move towards the end as animationTicks
		// grows.
		double pulse = pulseAt(length - fromStart, animationTicks);
		// A product of two sines, so it never goes beyond plus or minus 0.08.
		double flicker = FLICKER
			* Math.sin(fromStart * 9.0 + animationTicks * 0.7)
			* Math.sin(fromStart * 3.3 - animationTicks * 0.45);
		// Only while laying: 1 at the tip, falling to 0 at 0.4 blocks behind it.
		double layingHead = laid < length ? Mth.m_14008_(1 - (laid - fromStart) / LAYING_HEAD_BLOCKS, 0, 1) : 0;
		return (float) Mth.m_14008_(pulse + flicker + layingHead, 0, 1);
	}

	private static double pulseAt(double blocksFromEnd, double animationTicks) {
		double travelled = blocksFromEnd + animationTicks * PULSE_BLOCKS_PER_TICK;
		// The position within the current 2-block pulse interval, always in [0, 2).
		double behindPulse = travelled - Math.floor(travelled / PULSE_SPACING_BLOCKS) * PULSE_SPACING_BLOCKS;
		if (behindPulse < PULSE_TAIL_BLOCKS) {
			// The tail falls off quadratically: 0.375 blocks behind gives a share of 0.5 and a
			// power of 0.25.
			double share = 1 - behindPulse / PULSE_TAIL_BLOCKS;
			return share * share;
		}
		double aheadOfPulse = PULSE_SPACING_BLOCKS - behindPulse;
		if (aheadOfPulse < PULSE_HEAD_BLOCKS) {
			double share = 1 - aheadOfPulse / PULSE_HEAD_BLOCKS;
			return share * share;
		}
		return 0;
	}

	private static void drawGlow(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end, Vec3 side, float startPower, float endPower, int rgb) {
		float startAlpha = IDLE_GLOW_ALPHA + PULSE_GLOW_ALPHA * startPower;
		float endAlpha = IDLE_GLOW_ALPHA + PULSE_GLOW_ALPHA * endPower;
		// Two quads, one on each side of the centre line.
		for (int direction = -1; direction <= 1; direction += 2) {
			Vec3 startEdge = start.m_82549_(side.m_82490_(direction * GLOW_HALF_WIDTH));
			Vec3 endEdge = end.m_82549_(side.m_82490_(direction * GLOW_HALF_WIDTH));
			// The centre is the bright axis, the edges fade to nothing.
			vertex(consumer, pose, start, rgb, startAlpha);
			vertex(consumer, pose, startEdge, rgb, 0);
			vertex(consumer, pose, endEdge, rgb, 0);
			vertex(consumer, pose, end, rgb, endAlpha);
		}
	}

	private static void drawCore(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end, Vec3 side, float startPower, float endPower, Look look) {
		Vec3 coreSide = side.m_82490_(CORE_HALF_WIDTH);
		// The colour blends between hotRgb and coreRgb by power.
		int startRgb = ColorUtil.blendColors(look.hotRgb(), look.coreRgb(), startPower);
		int endRgb = ColorUtil.blendColors(look.hotRgb(), look.coreRgb(), endPower);
		// For example, a power of 0.5 gives an alpha of 0.825.
		float startAlpha = IDLE_CORE_ALPHA + (1 - IDLE_CORE_ALPHA) * startPower;
		float endAlpha = IDLE_CORE_ALPHA + (1 - IDLE_CORE_ALPHA) * endPower;
		vertex(consumer, pose, start.m_82549_(coreSide), startRgb, startAlpha);
		vertex(consumer, pose, start.m_82546_(coreSide), startRgb, startAlpha);
		vertex(consumer, pose, end.m_82546_(coreSide), endRgb, endAlpha);
		vertex(consumer, pose, end.m_82549_(coreSide), endRgb, endAlpha);
	}

	private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 point, int rgb, float alpha) {
		// Takes each channel from the low 24 bits as a value from 0 to 1; the top byte is ignored
		// and alpha is passed in separately.
		consumer.m_85982_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
			.m_85950_(
				((rgb >> 16) & 0xFF) / 255.0F,
				((rgb >> 8) & 0xFF) / 255.0F,
				(rgb & 0xFF) / 255.0F,
				alpha
			)
			.m_5752_();
	}
}
