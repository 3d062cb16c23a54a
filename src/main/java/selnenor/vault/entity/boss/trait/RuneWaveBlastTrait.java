/*
 * Holds the settings of a boss wave blast ability: cooldown ticks, radius, damage multiplier,
 * cooldown reduction per haste stack, knockback strength and a haste stack count. apply and
 * addStack pass this object to the boss through enableRuneWaveBlastAbility, and the boss reads the
 * values through the getters. The constructor, setAttributes and deserializeNBT keep the cooldown
 * at least 1 and the radius and damage multiplier non-negative. All six values, haste stacks
 * included, are written to and read back from NBT.
 */
package selnenor.vault.entity.boss.trait;

import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.VaultBossEntity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public class RuneWaveBlastTrait implements ITrait {
   public static final String TYPE = "rune_wave_blast";
   private int cooldownTicks;
   private float radius;
   private float damageMultiplier;
   private double cooldownReductionPerHaste;
   private float knockbackStrength;
   private int abilityHasteStacks;

   public RuneWaveBlastTrait() {
      // Defaults are a 220-tick cooldown, radius 30, damage multiplier 1, a reduction of 0.1 per
      // haste stack and knockback 0.4.
      this(220, 30.0F, 1.0F, 0.1, 0.4F);
   }

   public RuneWaveBlastTrait(int cooldownTicks, float radius, float damageMultiplier, double cooldownReductionPerHaste, float knockbackStrength) {
      // Cooldown is at least 1, so 0 becomes 1. Radius, damage multiplier and knockback are
      // floored at 0, while the reduction per haste stack is kept as given.
      this.cooldownTicks = Math.max(1, cooldownTicks);
      this.radius = Math.max(0.0F, radius);
      this.damageMultiplier = Math.max(0.0F, damageMultiplier);
      this.cooldownReductionPerHaste = cooldownReductionPerHaste;
      this.knockbackStrength = Math.max(0.0F, knockbackStrength);
      this.abilityHasteStacks = 0;
   }

   /**
    * Haste stacks are not reset, so a reconfigured blast keeps its earlier haste.
    */
   public RuneWaveBlastTrait setAttributes(int cooldownTicks, float radius, float damageMultiplier, double cooldownReductionPerHaste, float knockbackStrength) {
      this.cooldownTicks = Math.max(1, cooldownTicks);
      this.radius = Math.max(0.0F, radius);
      this.damageMultiplier = Math.max(0.0F, damageMultiplier);
      this.cooldownReductionPerHaste = cooldownReductionPerHaste;
      this.knockbackStrength = Math.max(0.0F, knockbackStrength);
      return this;
   }

   @Override
   public CompoundTag serializeNBT() {
      CompoundTag tag = new CompoundTag();
      tag.m_128405_("Cooldown", this.cooldownTicks);
      tag.m_128350_("Radius", this.radius);
      tag.m_128350_("DamageMultiplier", this.damageMultiplier);
      tag.m_128347_("CooldownReduction", this.cooldownReductionPerHaste);
      tag.m_128350_("Knockback", this.knockbackStrength);
      tag.m_128405_("AbilityHasteStacks", this.abilityHasteStacks);
      return tag;
   }

   @Override
   public void deserializeNBT(CompoundTag nbt, VaultBossBaseEntity boss) {
      this.cooldownTicks = Math.max(1, nbt.m_128451_("Cooldown"));
      // Radius and damage multiplier are read without a presence check and floored at 0. Knockback
      // and reduction fall back to 0 when their keys are absent, and knockback is not floored on
      // load.
      this.radius = Math.max(0.0F, nbt.m_128457_("Radius"));
      this.damageMultiplier = Math.max(0.0F, nbt.m_128457_("DamageMultiplier"));
      this.cooldownReductionPerHaste = nbt.m_128441_("CooldownReduction") ? nbt.m_128459_("CooldownReduction") : 0.0;
      this.knockbackStrength = nbt.m_128441_("Knockback") ? nbt.m_128457_("Knockback") : 0.0F;
      this.abilityHasteStacks = Math.max(0, nbt.m_128451_("AbilityHasteStacks"));
   }

   @Override
   public String getType() {
      return "rune_wave_blast";
   }

   @Override
   public void apply(VaultBossEntity boss) {
      boss.enableRuneWaveBlastAbility(this);
   }

   @Override
   public void addStack(@Nullable ITrait trait, ModifierType modifierType, VaultBossEntity boss) {
      // A plain stack of another wave blast replaces all values with the other's, haste count
      // included. ABILITY_HASTE adds one stack whatever trait is given, even null. Either way the
      // boss is re-enabled with this object, and other modifier types are ignored.
      if (modifierType == ModifierType.NONE && trait instanceof RuneWaveBlastTrait other) {
         this.cooldownTicks = other.cooldownTicks;
         this.radius = other.radius;
         this.damageMultiplier = other.damageMultiplier;
         this.cooldownReductionPerHaste = other.cooldownReductionPerHaste;
         this.knockbackStrength = other.knockbackStrength;
         this.abilityHasteStacks = other.abilityHasteStacks;
         boss.enableRuneWaveBlastAbility(this);
      } else if (modifierType == ModifierType.ABILITY_HASTE) {
         this.abilityHasteStacks++;
         boss.enableRuneWaveBlastAbility(this);
      }
   }

   public int getCooldownTicks() {
      return this.cooldownTicks;
   }

   public float getRadius() {
      return this.radius;
   }

   public float getDamageMultiplier() {
      return this.damageMultiplier;
   }

   public double getCooldownReductionPerHaste() {
      return this.cooldownReductionPerHaste;
   }

   public float getKnockbackStrength() {
      return this.knockbackStrength;
   }

   public int getAbilityHasteStacks() {
      return this.abilityHasteStacks;
   }
}
