package selnenor.vault.client.particles;

import selnenor.vault.config.customisation.TrailsConfig;

import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One trail particle: a shape mask of square "pixels" plus its bit of physics and timeline, from
 * being spawned to fading away. {@link TrailPixelParticle} renders it. All the config-driven
 * randomness is rolled here at spawn: variant, lifetime, size, launch velocity, colour.
 *
 * <p>{@code x/y/z} hold this tick's position, {@code xOld/yOld/zOld} last tick's, so rendering
 * can interpolate.
 */
@OnlyIn(Dist.CLIENT)
public final class TrailPixel {

   /** One texture pixel in blocks (1/16). */
   public static final float MINECRAFT_PIXEL = 0.0625F;

   /** Fraction of lifetime spent fading in. */
   private static final float FADE_IN_SHARE = 0.08F;
   /** Below this impact speed (blocks/tick) a pixel stops instead of bouncing. */
   private static final float BOUNCE_MIN_SPEED = 0.02F;
   /** Share of horizontal speed kept per bounce. */
   private static final float BOUNCE_KEEP_HORIZONTAL = 0.7F;
   /** Twinkle oscillation speed, radians per tick. */
   private static final float TWINKLE_RATE = 0.6F;
   /** Sway oscillation speed, radians per tick. */
   private static final float SWAY_RATE = 0.25F;
   /** The single-frame flash colour. */
   private static final int GLINT_RGB = 0xFFFFFF;

   // Rainbow-trail hue saturation / value
   private static final float RAINBOW_SATURATION = 0.66F;
   private static final float RAINBOW_VALUE = 0.92F;

   // MULTI colour_mode palette generation, see paletteFor - lighten toward white, then darken toward black
   private static final float TINT_LIGHT_SHARE = 0.35F;
   private static final float TINT_DARK_SHARE = 0.3F;

   public double x, y, z, xOld, yOld, zOld;
   private double xSpeed;
   private double ySpeed;
   private double zSpeed;

   /** The ground plane; resting pixels render on it. */
   private final double floorY;

   private int age;
   private final int lifetime;
   /** Edge length in source pixels; world size = {@code size * MINECRAFT_PIXEL}. */
   private final int size;
   private final TrailShapes.Mask mask;
   private final float yaw;
   private boolean lying;
   private final int rgb;
   private final float peakAlpha;
   private final float hold;
   private final float gravity;
   private final float drag;
   private final float bounce;
   private final boolean stick;
   private final float sway;
   private final float twinkle;
   private final float glint;
   private boolean glinting;
   private final float phase;

   private TrailPixel(TrailsConfig.Emitter e, double x, double y, double z, double floorY,
           double xSp, double ySp, double zSp, float yaw, int rgb, Random rng) {
      this.xOld = this.x = x;
      this.yOld = this.y = y;
      this.zOld = this.z = z;
      this.floorY = floorY;
      this.xSpeed = xSp;
      this.ySpeed = ySp;
      this.zSpeed = zSp;

      // Reversed bounds are clamped so the roll range is never negative: lifeMin 5, lifeMax 3
      // always gives 5. The floor of 1 keeps alpha's division by lifetime away from zero.
      this.lifetime = Math.max(1, between(rng, e.lifeMin, Math.max(e.lifeMin, e.lifeMax)));
      this.size = Math.max(1, between(rng, e.sizeMin, Math.max(e.sizeMin, e.sizeMax)));
      // A shape with no masks registered in TrailShapes fails here. Single-mask shapes always roll
      // variant 0.
      this.mask = TrailShapes.get(e.shape, rng.nextInt(TrailShapes.variantCount(e.shape)));
      this.yaw = yaw;
      // Flat emitters spawn already lying: tick never moves them and they render flat from the
      // first frame.
      this.lying = e.flat;

      this.rgb = rgb;
      this.peakAlpha = e.alpha;
      this.hold = e.hold;
      this.gravity = e.gravity;
      this.drag = e.drag;
      this.bounce = e.bounce;
      this.stick = e.stick;
      this.sway = e.sway;
      this.twinkle = e.twinkle;
      this.glint = e.glint;
      // A full turn in radians. The random phase keeps neighbouring pixels out of step in twinkle
      // and sway, and also fixes the horizontal direction each pixel sways along.
      this.phase = rng.nextFloat() * 6.2831855F;
   }

   /**
    * Creates a pixel scattered around {@code x/z} above {@code floorY}, launched outward and pushed
    * against the walking direction {@code dirX/dirZ} by the emitter's {@code kick}. {@code walked}
    * drives the hue of rainbow trails.
    */
   public static TrailPixel spawn(TrailsConfig.Emitter e, double x, double floorY, double z,
           float dirX, float dirZ, float yaw, double walked, List<Integer> palette, Random rng) {
      float spreadAngle = rng.nextFloat() * 6.2831855F;
      float spreadRadius = Mth.m_14116_(rng.nextFloat()) * e.spread;
      float outwardAngle = rng.nextFloat() * 6.2831855F;
      float out = rng.nextFloat() * e.outward;

      // Rainbow hue comes from distance walked: with walked 10 and hueStep 45, 450 % 360 = 90,
      // giving hue 0.25. The palette branch throws on an empty palette.
      int rgb = e.hueStep > 0F
              ? Mth.m_14169_((float)(walked * e.hueStep % 360.0) / 360F, RAINBOW_SATURATION, RAINBOW_VALUE)
              : palette.get(rng.nextInt(palette.size()));

      // aligned shapes follow the walking direction, others take a random quarter turn
      float shapeYaw = e.align ? yaw : rng.nextInt(4) * 1.5707964F;

      return new TrailPixel(e, x + Mth.m_14089_(spreadAngle) * spreadRadius, floorY + between(rng, e.heightMin, e.heightMax),
              z + Mth.m_14031_(spreadAngle) * spreadRadius, floorY, Mth.m_14089_(outwardAngle) * out - dirX * e.kick,
              between(rng, e.riseMin, e.riseMax), Mth.m_14031_(outwardAngle) * out - dirZ * e.kick, shapeYaw, rgb, rng);
   }

   public void tick(Random rng) {
      // Old position is saved before the early return, so lying pixels interpolate between equal
      // points and don't jitter.
      this.xOld = this.x;
      this.yOld = this.y;
      this.zOld = this.z;
      ++this.age;
      // Rolled every tick, lying or not, so a flash lasts exactly one tick. A glint of 1 or more
      // flashes on every tick.
      this.glinting = this.glint > 0F && rng.nextFloat() < this.glint;
      if (this.lying) { // resting pixels stay exactly where they fell
         return;
      }

      // Gravity is added before drag, so drag also damps the fall. A drag of 1 keeps all speed;
      // 0.9 loses 10% per tick.
      this.ySpeed -= this.gravity;
      this.xSpeed *= this.drag;
      this.ySpeed *= this.drag;
      this.zSpeed *= this.drag;
      this.x += this.xSpeed;
      this.y += this.ySpeed;
      this.z += this.zSpeed;

      // the floor test uses the cell's resting centre: a dropped shape settles flush on the ground
      double rest = this.floorY + MINECRAFT_PIXEL * this.size * 0.5F;
      // The downward-speed test lets a pixel launched upward from below rest rise instead of
      // snapping down. Size 2 rests at floorY + 0.0625.
      if (this.y <= rest && this.ySpeed <= 0D) {
         this.y = rest;
         // With bounce 0.5, hitting at -0.1 leaves at 0.05 upward, and horizontal speed drops to
         // 0.7 of its value. Impacts at 0.02 or slower never bounce.
         if (this.bounce > 0F && -this.ySpeed > BOUNCE_MIN_SPEED) {
            this.ySpeed = -this.ySpeed * this.bounce;
            this.xSpeed *= BOUNCE_KEEP_HORIZONTAL;
            this.zSpeed *= BOUNCE_KEEP_HORIZONTAL;
         } else if (this.stick) {
            this.lying = true;
            this.xSpeed = this.ySpeed = this.zSpeed = 0D;
         } else {
            this.ySpeed = 0D;
         }
      }
   }

   /**
    * Moves the pixel horizontally along with the entity it follows.
    */
   public void shift(double dx, double dz) {
      // Only the current position moves. The old position keeps last tick's value, so the jump is
      // interpolated smoothly. This also carries lying pixels.
      this.x += dx;
      this.z += dz;
   }

   public boolean isAlive() {
      // Age is raised before this check, so a lifetime of 1 dies after its first tick.
      return this.age < this.lifetime;
   }

   /** Current opacity: fades in, holds, fades out and twinkles, capped by the configured peak alpha. */
   public float alpha(float partialTicks) {
      // t runs 0..1 over the life, and fade-in is complete at 8% of it. With hold 0.6 at t 0.8,
      // fadeOut = 1 - 0.2/0.4 = 0.5. The 0.0001 floor avoids dividing by zero when hold is 1.
      // Twinkle 1 swings the pulse between 0 and 1.
      float t = (this.age + partialTicks) / this.lifetime;
      float fadeIn = Math.min(1F, t / FADE_IN_SHARE);
      float fadeOut = t < this.hold ? 1F : Math.max(0F, 1F - (t - this.hold) / Math.max(0.0001F, 1F - this.hold));
      float pulse = 1F - this.twinkle * 0.5F * (1F + Mth.m_14031_((this.age + partialTicks) * TWINKLE_RATE + this.phase));
      // The clamp covers a configured peak alpha outside 0..1.
      return Mth.m_14036_(this.peakAlpha * fadeIn * fadeOut * pulse, 0F, 1F);
   }

   public double renderX(float partialTicks) {
      // Sway is added after interpolation, along the fixed direction set by phase.
      return Mth.m_14139_(partialTicks, this.xOld, this.x) + this.swayOffset(partialTicks) * Mth.m_14089_(this.phase);
   }

   public double renderY(float partialTicks) {
      return Mth.m_14139_(partialTicks, this.yOld, this.y);
   }

   public double renderZ(float partialTicks) {
      return Mth.m_14139_(partialTicks, this.zOld, this.z) + this.swayOffset(partialTicks) * Mth.m_14031_(this.phase);
   }

   private double swayOffset(float partialTicks) {
      if (this.sway <= 0F || this.lying) {
         return 0D;
      }
      return Mth.m_14031_((this.age + partialTicks) * SWAY_RATE + this.phase) * this.sway;
   }

   public double floorY() {
      return this.floorY;
   }

   public boolean isLying() {
      return this.lying;
   }

   /** This tick's colour - the base colour usually, the glint flash when it rolled. */
   public int rgb() {
      // Reflects the glint roll of the latest tick.
      return this.glinting ? GLINT_RGB : this.rgb;
   }

   public float cellSize() {
      return MINECRAFT_PIXEL * this.size;
   }

   public TrailShapes.Mask mask() {
      return this.mask;
   }

   public float yaw() {
      return this.yaw;
   }

   /**
    * Resolves a trail's colour_mode into the palette {@code spawn} rolls against: FIXED uses the
    * configured list as-is, otherwise a light/mid/mid/dark set (one step toward white, one toward
    * black) is derived from the player's own colour.
    */
   public static List<Integer> paletteFor(TrailsConfig.Trail trail, int playerRgb) {
      if (trail.getColorMode() == TrailsConfig.ColorMode.FIXED) {
         // Returned as configured. Spawn fails if this list is empty.
         return trail.getPalette();
      }
      // The player colour is listed twice, so it is picked half the time, and light and dark a
      // quarter each.
      return List.of(
              mix(playerRgb, 0xFFFFFF, TINT_LIGHT_SHARE),
              playerRgb,
              playerRgb,
              mix(playerRgb, 0x000000, TINT_DARK_SHARE));
   }

   private static int mix(int from, int to, float t) {
      // Each 8-bit channel is blended on its own and truncated by the int cast. Any alpha bits in
      // the inputs are dropped.
      int r = (int)Mth.m_14179_(t, from >> 16 & 0xFF, to >> 16 & 0xFF);
      int gr = (int)Mth.m_14179_(t, from >> 8 & 0xFF, to >> 8 & 0xFF);
      int bl = (int)Mth.m_14179_(t, from & 0xFF, to & 0xFF);
      return r << 16 | gr << 8 | bl;
   }

   private static int between(Random rng, int lo, int hi) {
      // Both ends are inclusive: 3..5 yields 3, 4 or 5. hi below lo makes nextInt throw, which is
      // why callers clamp hi first.
      return lo + rng.nextInt(hi - lo + 1);
   }

   private static float between(Random rng, float lo, float hi) {
      // No ordering needed. Reversed bounds still give a value between them.
      return lo + (hi - lo) * rng.nextFloat();
   }
}
