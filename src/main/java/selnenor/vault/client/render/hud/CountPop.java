/*
 * Turns per-frame counts into a decaying pop strength: each track call compares the count with the
 * previous one, restarts the pop clock on a rise, and returns a strength that falls from 1 to 0
 * over durationMillis.
 */
package selnenor.vault.client.render.hud;

import selnenor.vault.client.gui.helper.GuiMotion;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A reusable "the number just went up" pop for any HUD count. Feed it the count each frame and use
 * the returned strength to swell the readout while it settles.
 *
 * <p>The trigger is a plain rise: a decrease never pops.
 */
@OnlyIn(Dist.CLIENT)
public final class CountPop {

   /** {@link #poppedAtMillis} before any rise has ever popped. */
   private static final long NEVER_POPPED = -1L;

   private final int durationMillis;
   /**
    * False until the first track call, so the first count is recorded without being compared to
    * the default zero.
    */
   private boolean seen;
   private int lastValue;
   private long poppedAtMillis = NEVER_POPPED;

   /** @param durationMillis length of the settle animation */
   public CountPop(int durationMillis) {
      this.durationMillis = durationMillis;
   }

   /**
    * Tracks the current count and returns the pop strength: 1 right after a rise, easing down to 0
    * as it settles. The first count ever seen never pops — that's just the value arriving.
    */
   public float track(int value, long nowMillis) {
      if (this.seen && value > this.lastValue) {
         this.poppedAtMillis = nowMillis;
      }
      this.seen = true;
      // A drop still replaces lastValue, so the counts 5, 3, 4 pop on the 4.
      this.lastValue = value;

      if (this.poppedAtMillis == NEVER_POPPED) return 0f;
      float progress = GuiMotion.playingProgress(nowMillis - this.poppedAtMillis, this.durationMillis);
      if (progress < 0) return 0f;
      float remaining = 1f - progress;
      // The remainder is squared, so halfway through the settle the strength is 0.5 * 0.5 = 0.25.
      return remaining * remaining;
   }
}
