/*
 * Holds the settings of a boss revive ability: a revive count, a health percent value and an
 * invulnerability tick count. apply and addStack pass this same object to the boss through
 * enableRuneReviveAbility, and the boss then reads the values through the getters. Saving and
 * loading through NBT keep the revive count within 0 to 30.
 */
package selnenor.vault.entity.boss.trait;

import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.VaultBossEntity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public class RuneReviveTrait implements ITrait {
   public static final String TYPE = "rune_revive";
   private int reviveCount;
   private float healthPercent;
   private int invulnerabilityTicks;

   /**
    * Defaults to no revives, a health percent of 1.0 and 40 invulnerability ticks.
    */
   public RuneReviveTrait() {
      this(0, 1.0F, 40);
   }

   /**
    * Negative inputs are raised to zero. The count has no upper cap here, so 45 stays 45 until
    * serializeNBT writes it as 30.
    */
   public RuneReviveTrait(int reviveCount, float healthPercent, int invulnerabilityTicks) {
      this.reviveCount = Math.max(0, reviveCount);
      this.healthPercent = Math.max(0.0F, healthPercent);
      this.invulnerabilityTicks = Math.max(0, invulnerabilityTicks);
   }

   public RuneReviveTrait setAttributes(int reviveCount, float healthPercent, int invulnerabilityTicks) {
      // Keeps the count within 0 to 30, so -3 becomes 0 and 45 becomes 30. It returns this so that
      // calls can be chained.
      this.reviveCount = Math.min(Math.max(0, reviveCount), 30);
      this.healthPercent = Math.max(0.0F, healthPercent);
      this.invulnerabilityTicks = Math.max(0, invulnerabilityTicks);
      return this;
   }

   @Override
   public CompoundTag serializeNBT() {
      CompoundTag tag = new CompoundTag();
      // Capping on write means a count set above 30 through the constructor is saved as 30.
      tag.m_128405_("Revives", Math.min(this.reviveCount, 30));
      tag.m_128350_("HealthPercent", this.healthPercent);
      tag.m_128405_("Invulnerability", this.invulnerabilityTicks);
      return tag;
   }

   @Override
   public void deserializeNBT(CompoundTag nbt, VaultBossBaseEntity boss) {
      this.reviveCount = Math.min(Math.max(0, nbt.m_128451_("Revives")), 30);
      // Absent keys fall back to a health percent of 1.0 and 0 invulnerability ticks, not the 40
      // that the no-argument constructor uses.
      this.healthPercent = Math.max(0.0F, nbt.m_128441_("HealthPercent") ? nbt.m_128457_("HealthPercent") : 1.0F);
      this.invulnerabilityTicks = Math.max(0, nbt.m_128441_("Invulnerability") ? nbt.m_128451_("Invulnerability") : 0);
   }

   @Override
   public String getType() {
      return "rune_revive";
   }

   @Override
   public void apply(VaultBossEntity boss) {
      boss.enableRuneReviveAbility(this);
   }

   @Override
   public void addStack(@Nullable ITrait trait, ModifierType modifierType, VaultBossEntity boss) {
      // Only a plain stack of another revive trait has an effect. Its values replace these rather
      // than adding to them, and the boss is re-enabled with this object. Any other modifier type
      // or trait leaves the trait unchanged.
      if (modifierType == ModifierType.NONE && trait instanceof RuneReviveTrait other) {
         this.reviveCount = Math.min(other.reviveCount, 30);
         this.healthPercent = other.healthPercent;
         this.invulnerabilityTicks = other.invulnerabilityTicks;
         boss.enableRuneReviveAbility(this);
      }
   }

   public int getReviveCount() {
      return this.reviveCount;
   }

   public float getHealthPercent() {
      return this.healthPercent;
   }

   public int getInvulnerabilityTicks() {
      return this.invulnerabilityTicks;
   }
}
