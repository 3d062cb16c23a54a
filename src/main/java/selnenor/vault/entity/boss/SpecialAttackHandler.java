/*
 * Base for the vessel's timed special attacks. start checks canTrigger and arms the attack; tick
 * counts elapsed ticks and calls onTick; the attack then finishes on its own once getDuration is
 * reached, unless a subclass has already cleared active. finish runs onFinish, and reset runs
 * onReset.
 */
package selnenor.vault.entity.boss;

public abstract class SpecialAttackHandler {
   protected final TheVesselEntity vessel;
   protected int elapsedTicks;
   protected boolean active;

   protected SpecialAttackHandler(TheVesselEntity vessel) {
      this.vessel = vessel;
   }

   public boolean isActive() {
      return this.active;
   }

   public abstract int getDuration();

   public abstract boolean canTrigger();

   public boolean start() {
      if (!this.canTrigger()) {
         return false;
      } else {
         this.active = true;
         this.elapsedTicks = 0;
         this.onStart();
         return true;
      }
   }

   public void tick() {
      if (this.active) {
         this.elapsedTicks++;
         this.onTick();
         // Rechecking active lets onTick end the attack itself, whether by calling finish or by
         // clearing active, without finish running a second time.
         if (this.active && this.elapsedTicks >= this.getDuration()) {
            this.finish();
         }
      }
   }

   public void reset() {
      this.active = false;
      this.elapsedTicks = 0;
      this.onReset();
   }

   protected void finish() {
      this.active = false;
      this.onFinish();
   }

   protected abstract void onStart();

   protected abstract void onTick();

   protected abstract void onFinish();

   protected abstract void onReset();
}
