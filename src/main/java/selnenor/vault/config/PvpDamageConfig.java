/*
 * Holds three public float settings for PvP damage; reset supplies 0.65, 0.33 and 0.2 as their
 * defaults.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

public class PvpDamageConfig extends Config {
   @Expose
   public float damageReduction;
   @Expose
   public float maxDamagePerHitPercent;
   @Expose
   public float overflowDamageMultiplier;

   public String getName() {
      return "pvp_damage";
   }

   protected void reset() {
      this.damageReduction = 0.65F;
      this.maxDamagePerHitPercent = 0.33F;
      this.overflowDamageMultiplier = 0.2F;
   }
}
