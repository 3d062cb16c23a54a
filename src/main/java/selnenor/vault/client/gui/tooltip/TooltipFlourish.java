/*
 * Holds the per-item extras TooltipBorder applies to a tooltip: an optional border colour, an
 * optional glint colour, a glint switch, a ring pattern, a particle pattern and a strength. Each
 * with method returns a new copy with one part changed, and withGlint also turns the glint back
 * on. hasMotion decides whether the ring and particles are drawn.
 */
package selnenor.vault.client.gui.tooltip;

import java.util.OptionalInt;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public record TooltipFlourish(
   OptionalInt borderRgb,
   OptionalInt glintRgb,
   boolean glint,
   TooltipFlourish.RingPattern ring,
   TooltipFlourish.ParticlePattern particles,
   float strength
) {
   public static final int NO_RING_PIXEL = -1;
   /**
    * Returns -1 at every step; TooltipBorder skips a ring equal to this constant without calling
    * it.
    */
   public static final TooltipFlourish.RingPattern NO_RING = (step, perimeter, millis) -> -1;
   public static final TooltipFlourish.ParticlePattern NO_PARTICLES = (sink, x, y, width, height, millis) -> {
   };

   public static TooltipFlourish borderOnly(int borderRgb) {
      // Strength 0 means hasMotion stays false even after withRing or withParticles, so such a
      // flourish only recolours the border.
      return new TooltipFlourish(
         OptionalInt.of(borderRgb),
         OptionalInt.empty(),
         true,
         NO_RING,
         NO_PARTICLES,
         0.0F
      );
   }

   /**
    * Has neither ring nor particles, so nothing moves until a pattern is added with withRing or
    * withParticles.
    */
   public static TooltipFlourish plain(float strength) {
      return new TooltipFlourish(
         OptionalInt.empty(),
         OptionalInt.empty(),
         true,
         NO_RING,
         NO_PARTICLES,
         strength
      );
   }

   public TooltipFlourish withBorder(int rgb) {
      return new TooltipFlourish(OptionalInt.of(rgb), this.glintRgb, this.glint, this.ring, this.particles, this.strength);
   }

   public TooltipFlourish withGlint(int rgb) {
      return new TooltipFlourish(this.borderRgb, OptionalInt.of(rgb), true, this.ring, this.particles, this.strength);
   }

   public TooltipFlourish withoutGlint() {
      return new TooltipFlourish(this.borderRgb, this.glintRgb, false, this.ring, this.particles, this.strength);
   }

   public TooltipFlourish withRing(TooltipFlourish.RingPattern ring) {
      return new TooltipFlourish(this.borderRgb, this.glintRgb, this.glint, ring, this.particles, this.strength);
   }

   public TooltipFlourish withParticles(TooltipFlourish.ParticlePattern particles) {
      return new TooltipFlourish(this.borderRgb, this.glintRgb, this.glint, this.ring, particles, this.strength);
   }

   public boolean hasMotion() {
      // Compares patterns by identity with the constants, so a custom pattern that draws nothing
      // still counts as motion.
      return this.strength > 0.0F && (this.ring != NO_RING || this.particles != NO_PARTICLES);
   }

   @FunctionalInterface
   public interface ParticlePattern {
      /**
       * x, y, width and height are the tooltip box, not the outer ring; millis is how long the
       * tooltip has been open.
       */
      void draw(TooltipFlourish.PixelSink sink, int x, int y, int width, int height, long millis);
   }

   @FunctionalInterface
   public interface PixelSink {
      /**
       * Draws a size-by-size square; TooltipBorder multiplies alpha by the flourish strength and
       * clamps it to 0 to 1.
       */
      void pixel(int x, int y, int size, int rgb, float alpha);
   }

   @FunctionalInterface
   public interface RingPattern {
      /**
       * Returning -1 skips the step. Only the low 24 bits of any other value are kept, so white
       * should be returned as 0xFFFFFF, not -1.
       */
      int rgbAt(int step, int perimeter, long millis);
   }
}
