package selnenor.vault.client.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.core.random.RandomSource;

import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DelayedPixelParticle extends GreedPixelBaseParticle {

	// Share of horizontal speed kept when the pixel hits its lowest height.
	private static final double FLOOR_LANDING_SLOWDOWN = 0.5;

	private static final int SPLAT_LIFE_TICKS = 26;
	// Ground splats — pixel count, the spread around the landing position, how
	// far above the ground they are drawn, and the share of their life spent at
	// full brightness.
	private static final int SPLAT_PIXELS = 2;
	private static final double SPLAT_SPREAD = 0.1875;
	private static final float SPLAT_HEIGHT = 0.01f;
	private static final float SPLAT_HOLD = 0.3f;
	// Longest fall that is simulated; a pixel that hasn't reached the floor by
	// then is treated as missing it.
	private static final int LONGEST_FALL_TICKS = 80;

	private final float delayTicks;
	private final int visibleTicks;
	private final double drag;

	// How opaque this pixel is at its brightest, while its fade-in and fade-out run at it.
	private float peakAlpha = 1f;
	// Draws the pixel as a flat square on the ground instead of a regular sprite.
	private boolean lyingFlat;
	// For {@code lyingFlat}: how high above the floor the pixel is drawn, so it
	// doesn't Z-fight with whatever's underneath.
	private float heightAboveFloor;
	// Fraction of the visible life spent at full brightness before it starts fading out.
	private float holdShareOfVisibleTime;
	// Fraction of the visible life spent brightening up before it reaches {@code peakAlpha}.
	private float fadeInShareOfVisibleTime;
	// Ticks spent frozen in place before gravity looks at the pixel at all.
	private int hangTicks;
	private double gravityPerTick;
	// How much of its speed the pixel keeps when it bounces off the floor. Zero
	// stops it dead; anything above that makes it bounce.
	private double bounceShare;
	// Height range the pixel is kept in; it bounces off the lower bound.
	private double lowestY = Double.NEGATIVE_INFINITY;
	private double highestY = Double.POSITIVE_INFINITY;
	// Height at which the pixel is removed and {@code onPop} is called.
	private double popY = Double.POSITIVE_INFINITY;
	private Consumer<Vec3> onPop;
	// While set, the floor height under the pixel is re-checked whenever it
	// enters a new block column, and the pixel is moved along with it.
	private boolean followingFloor;
	private double floorY;
	// The block column {@code floorY} was last resolved in, so the scan only
	// re-runs once the pixel moves far enough to actually leave it.
	private int floorBlockX;
	private int floorBlockZ;

	public DelayedPixelParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, double drag, float delayTicks, int visibleTicks, int[] colors, RandomSource random) {
		super(level, x, y, z, colors, random);
		this.f_107215_ = xd;
		this.f_107216_ = yd;
		this.f_107217_ = zd;
		this.drag = drag;
		this.delayTicks = delayTicks;
		this.visibleTicks = visibleTicks;

		// Lifetime is the delay rounded up plus the visible ticks, so a delay of 2.5 with 20
		// visible ticks gives 23 ticks.
		this.f_107225_ = Mth.m_14167_(delayTicks) + visibleTicks;
		// Block collision stays off, so the pixel moves freely through blocks; keepBetweenHeights
		// is the only floor it has.
		this.f_107219_ = false;
	}

	public DelayedPixelParticle withPeakAlpha(float peakAlpha) {
		this.peakAlpha = peakAlpha;
		return this;
	}

	/** Draws a flat square on the ground instead of a camera-facing sprite. */
	public DelayedPixelParticle lyingFlat(float heightAboveFloor) {
		this.lyingFlat = true;
		this.heightAboveFloor = heightAboveFloor;
		return this;
	}

	/** How many pixels wide the square shows. */
	public DelayedPixelParticle withPixels(int pixels) {
		this.setPixelSize(pixels);
		return this;
	}

	/** Fraction of the visible life spent at full brightness before it starts fading out. */
	public DelayedPixelParticle withHold(float holdShareOfVisibleTime) {
		this.holdShareOfVisibleTime = holdShareOfVisibleTime;
		return this;
	}

	/** Fraction of the visible life spent brightening up before it reaches {@code peakAlpha}. */
	public DelayedPixelParticle withFadeIn(float fadeInShareOfVisibleTime) {
		this.fadeInShareOfVisibleTime = fadeInShareOfVisibleTime;
		return this;
	}

	/** Ticks spent frozen in place before gravity looks at the pixel at all. */
	public DelayedPixelParticle withHang(int hangTicks) {
		this.hangTicks = hangTicks;
		return this;
	}

	/** How much of its speed the pixel keeps when it bounces off the floor. */
	public DelayedPixelParticle bouncing(double bounceShare) {
		this.bounceShare = bounceShare;
		return this;
	}

	public DelayedPixelParticle withGravity(double gravityPerTick) {
		this.gravityPerTick = gravityPerTick;
		return this;
	}

	public DelayedPixelParticle betweenHeights(double lowestY, double highestY) {
		this.lowestY = lowestY;
		this.highestY = highestY;
		return this;
	}

	public DelayedPixelParticle poppingAt(double popY, Consumer<Vec3> onPop) {
		this.popY = popY;
		this.onPop = onPop;
		return this;
	}

	/** Keeps the pixel resting on whatever floor sits under its footprint. */
	public DelayedPixelParticle followingFloor(double floorY) {
		this.followingFloor = true;
		this.floorY = floorY;
		this.floorBlockX = Mth.m_14107_(f_107212_);
		this.floorBlockZ = Mth.m_14107_(f_107214_);
		return this;
	}

	@Override
	public void m_5989_() {
		this.f_107209_ = this.f_107212_;
		this.f_107210_ = this.f_107213_;
		this.f_107211_ = this.f_107214_;

		// The age is compared before it is incremented, so the pixel is removed on the tick its
		// age reaches the lifetime.
		if (this.f_107224_++ >= this.f_107225_) {
			this.m_107274_();
			return;
		}

		// The pixel stays frozen until the whole delay plus hang has passed. With a delay of 2.5,
		// movement starts at age 3.
		if (this.f_107224_ < this.delayTicks + hangTicks) {
			return;
		}

		// Gravity first, then the move, then drag. fallAndSplat replays this same order, so its
		// predicted landing tick matches the live fall.
		this.f_107216_ -= gravityPerTick;
		this.m_6257_(f_107215_, f_107216_, f_107217_);

		if (followingFloor && !followFloor()) {
			this.m_107274_();
			return;
		}

		// The height clamp runs before the pop check, so a pixel stopped at highestY only pops if
		// popY is at or below that ceiling.
		keepBetweenHeights();
		if (onPop != null && f_107213_ >= popY) {
			onPop.accept(new Vec3(f_107212_, f_107213_, f_107214_));
			this.m_107274_();
			return;
		}

		// Drag is applied last, after the move, so this tick's speed is used before it shrinks.
		this.f_107215_ *= drag;
		this.f_107216_ *= drag;
		this.f_107217_ *= drag;
	}

	/**
	 * Re-checks the floor once the pixel enters a new block column and shifts
	 * the pixel and its height bounds by however much the floor changed.
	 *
	 * @return false when the pixel should be removed
	 */
	private boolean followFloor() {
		int blockX = Mth.m_14107_(f_107212_);
		int blockZ = Mth.m_14107_(f_107214_);
		// Only redo the floor scan once the pixel's actually moved to a different block.
		if (blockX == floorBlockX && blockZ == floorBlockZ) return true;
		floorBlockX = blockX;
		floorBlockZ = blockZ;

		// The scan starts from the previous floor height. NaN means no floor was found, and the
		// pixel is removed.
		double floorY = FloorPlacement.floorNear(f_107208_, f_107212_, this.floorY, f_107214_);
		if (Double.isNaN(floorY)) return false;

		double rise = floorY - this.floorY;
		// On flat ground, nothing shifts.
		if (rise == 0) return true;
		// When the floor rises under the pixel, FloorPlacement decides whether it stays.
		if (rise > 0 && !FloorPlacement.keepForViewer(f_107212_, floorY, f_107214_, f_107223_.nextFloat())) return false;

		// A floor that drops is always followed. Only a rising floor can cause removal.
		this.floorY = floorY;
		// The height bounds move along with the floor.
		lowestY += rise;
		highestY += rise;
		popY += rise;
		// The pixel moves by the same rise as its bounds, so its height above the floor stays the
		// same.
		this.m_107264_(f_107212_, f_107213_ + rise, f_107214_);
		return true;
	}

	private void keepBetweenHeights() {
		if (f_107213_ < lowestY) {
			this.m_107264_(f_107212_, lowestY, f_107214_);
			// Bounce speed is the reversed fall speed times bounceShare, and never negative. For
			// example, -0.4 with a share of 0.5 gives 0.2. A pixel resting on the floor hits this
			// every tick, since gravity pulls it under again.
			this.f_107216_ = Math.max(0, -f_107216_ * bounceShare);
			// Horizontal speed halves on every tick the pixel touches the floor, so a resting
			// pixel slides to a stop.
			this.f_107215_ *= 0.5;
			this.f_107217_ *= 0.5;
		} else if (f_107213_ > highestY) {
			this.m_107264_(f_107212_, highestY, f_107214_);
			// Hitting the ceiling drops only the upward speed. Any downward speed is kept.
			this.f_107216_ = Math.min(f_107216_, 0);
		}
	}

	@Override
	public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
		// Age is counted from the end of the delay, with partial ticks, so the fade is smooth
		// between ticks. Nothing is drawn before the delay ends.
		float age = this.f_107224_ + partialTicks - this.delayTicks;
		if (age < 0) return;

		float p = Mth.m_14036_(age / visibleTicks, 0, 1);
		this.f_107230_ = peakAlpha * fadeAt(p);

		if (lyingFlat) {
			renderLyingFlat(vertexConsumer, camera, partialTicks, heightAboveFloor);
		} else {
			super.m_5744_(vertexConsumer, camera, partialTicks);
		}
	}

	/** Full until {@code holdShareOfVisibleTime} into the visible life, then fades out on a quadratic curve, after first fading in over {@code fadeInShareOfVisibleTime}. */
	private float fadeAt(float p) {
		float fade = 1;
		if (p > holdShareOfVisibleTime) {
			// For example, hold 0.3 and p 0.65 give q 0.5 and a fade of 0.75. A hold of 1 never
			// fades out, because p is clamped to at most 1.
			float q = (p - holdShareOfVisibleTime) / (1 - holdShareOfVisibleTime);
			fade = 1 - q * q;
		}
		if (p < fadeInShareOfVisibleTime) {
			// A fade-in share of 0 never enters this branch, because p is never below 0.
			fade *= p / fadeInShareOfVisibleTime;
		}
		return fade;
	}

	/**
	 * Lays one still pixel flat on the floor at (x, floorY, z): it appears after delayTicks, holds
	 * for the given share of its visible time and then fades; it is kept only where the viewer can
	 * see that floor.
	 */
	public static void layOnFloor(ClientLevel level, double x, double floorY, double z, float delayTicks, int visibleTicks, float hold, int[] colors, RandomSource random) {
		DelayedPixelParticle pixel = new DelayedPixelParticle(level, x, floorY, z, 0, 0, 0, 1, delayTicks, visibleTicks, colors, random)
				.lyingFlat(0.03f)
				.withHold(hold)
				.followingFloor(floorY);
		NovaWaveParticles.addOnFloor(pixel, x, floorY, z, random);
	}

	/**
	 * Spawns a pixel that falls under gravity from {@code from} until it
	 * reaches the floor below, then leaves small flat splats on the floor that
	 * fade out. If it doesn't reach the floor within {@code LONGEST_FALL_TICKS},
	 * no splats are spawned.
	 */
	public static void fallAndSplat(ClientLevel level, Vec3 from, double vx, double vy, double vz, double gravityPerTick, double drag, int rgb, int pixels, RandomSource random) {
		double x = from.f_82479_;
		double y = from.f_82480_;
		double z = from.f_82481_;
		double floorY = FloorPlacement.floorBelow(level, from);
		double xd = vx;
		double yd = vy;
		double zd = vz;

		// Simulate the fall to find the tick and position at which the pixel reaches the floor.
		int landingTick = LONGEST_FALL_TICKS;
		// This is the same step order as m_5989_ with no delay or hang. Tick 1 here is the
		// particle's first moving tick.
		for (int tick = 1; tick <= LONGEST_FALL_TICKS; tick++) {
			yd -= gravityPerTick;
			x += xd;
			y += yd;
			z += zd;
			xd *= drag;
			yd *= drag;
			zd *= drag;
			if (y <= floorY) {
				landingTick = tick;
				break;
			}
		}

		// The falling pixel lives exactly until the landing tick and stays at full brightness
		// throughout. The floor bound catches it if it runs past.
		Minecraft.m_91087_().f_91061_.m_107344_(new DelayedPixelParticle(level, from.f_82479_, from.f_82480_, from.f_82481_, vx, vy, vz, drag, 0, landingTick, new int[] {rgb}, random)
			.withPixels(pixels)
			.withGravity(gravityPerTick)
			.withHold(1)
			.betweenHeights(floorY, Double.POSITIVE_INFINITY));

		// No splats when the pixel never reaches the floor.
		if (!(y <= floorY)) return;

		for (int i = 0; i < SPLAT_PIXELS; i++) {
			// Spread around the position where the pixel reached the floor.
			double splatX = x + (random.nextDouble() - 0.5) * SPLAT_SPREAD;
			double splatZ = z + (random.nextDouble() - 0.5) * SPLAT_SPREAD;
			// Splats wait out the landing tick, so they appear as the falling pixel vanishes. With
			// no speed, gravity or drag, they stay put.
			Minecraft.m_91087_().f_91061_.m_107344_(new DelayedPixelParticle(level, splatX, floorY, splatZ, 0, 0, 0, 1, landingTick, SPLAT_LIFE_TICKS, new int[] {rgb}, random)
				.withPixels(1)
				.withHold(SPLAT_HOLD)
				.lyingFlat(SPLAT_HEIGHT));
		}
	}
}
