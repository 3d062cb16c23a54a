/*
 * Holds the settings of a boss shield ability: cooldown and duration in ticks, a boss bar color
 * kept as its name, a particle radius, a cooldown reduction per haste stack, and a count of haste
 * stacks. apply and addStack pass this object to the boss through enableRuneShieldAbility, and the
 * boss then reads the values through the getters. Haste stacks start at zero and change only
 * through addStack or loading. They are saved to NBT with the other values.
 */
package selnenor.vault.entity.boss.trait;

import selnenor.vault.entity.boss.VaultBossBaseEntity;
import selnenor.vault.entity.boss.VaultBossEntity;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.BossEvent;

public class RuneShieldTrait implements ITrait {
   public static final String TYPE = "rune_shield";
   private int cooldownTicks;
   private int durationTicks;
   /**
    * Stored as the color's name so it can be written to NBT as a string. getColor maps it back to
    * the enum.
    */
   private String colorName;
   private float particleRadius;
   private double cooldownReductionPerHaste;
   private int abilityHasteStacks;

   public RuneShieldTrait() {
      this(200, 100, BossEvent.BossBarColor.WHITE, 2.0F, 0.1);
   }

   public RuneShieldTrait(int cooldownTicks, int durationTicks, BossEvent.BossBarColor color, float particleRadius, double cooldownReductionPerHaste) {
      // Cooldown and duration are at least 1 tick, so 0 or a negative value becomes 1. Particle
      // radius and reduction are stored as given.
      this.cooldownTicks = Math.max(1, cooldownTicks);
      this.durationTicks = Math.max(1, durationTicks);
      this.colorName = color.m_18886_();
      this.particleRadius = particleRadius;
      this.cooldownReductionPerHaste = cooldownReductionPerHaste;
      this.abilityHasteStacks = 0;
   }

   /**
    * Leaves abilityHasteStacks untouched, so earlier haste stacks survive a reconfigure.
    */
   public RuneShieldTrait setAttributes(int cooldownTicks, int durationTicks, BossEvent.BossBarColor color, float particleRadius, double cooldownReductionPerHaste) {
      this.cooldownTicks = Math.max(1, cooldownTicks);
      this.durationTicks = Math.max(1, durationTicks);
      this.colorName = color.m_18886_();
      this.particleRadius = particleRadius;
      this.cooldownReductionPerHaste = cooldownReductionPerHaste;
      return this;
   }

   @Override
   public CompoundTag serializeNBT() {
      CompoundTag tag = new CompoundTag();
      tag.m_128405_("Cooldown", this.cooldownTicks);
      tag.m_128405_("Duration", this.durationTicks);
      tag.m_128359_("Color", this.colorName);
      tag.m_128350_("ParticleRadius", this.particleRadius);
      tag.m_128347_("CooldownReduction", this.cooldownReductionPerHaste);
      tag.m_128405_("AbilityHasteStacks", this.abilityHasteStacks);
      return tag;
   }

   @Override
   public void deserializeNBT(CompoundTag nbt, VaultBossBaseEntity boss) {
      this.cooldownTicks = Math.max(1, nbt.m_128451_("Cooldown"));
      this.durationTicks = Math.max(1, nbt.m_128451_("Duration"));
      this.colorName = nbt.m_128461_("Color");
      // A missing radius or reduction reads as 0 rather than the constructor defaults of 2.0 and
      // 0.1.
      this.particleRadius = nbt.m_128441_("ParticleRadius") ? nbt.m_128457_("ParticleRadius") : 0.0F;
      this.cooldownReductionPerHaste = nbt.m_128441_("CooldownReduction") ? nbt.m_128459_("CooldownReduction") : 0.0;
      this.abilityHasteStacks = Math.max(0, nbt.m_128451_("AbilityHasteStacks"));
   }

   @Override
   public String getType() {
      return "rune_shield";
   }

   @Override
   public void apply(VaultBossEntity boss) {
      boss.enableRuneShieldAbility(this);
   }

   @Override
   public void addStack(@Nullable ITrait trait, ModifierType modifierType, VaultBossEntity boss) {
      // A plain stack of another shield replaces every value with the other's, including its haste
      // count. An ABILITY_HASTE stack adds one stack whatever trait is passed, even null, so two
      // such calls take the count from 0 to 2. Both paths re-enable the ability so the boss sees
      // the new values. Other modifier types are ignored.
      if (modifierType == ModifierType.NONE && trait instanceof RuneShieldTrait other) {
         this.cooldownTicks = other.cooldownTicks;
         this.durationTicks = other.durationTicks;
         this.colorName = other.colorName;
         this.particleRadius = other.particleRadius;
         this.cooldownReductionPerHaste = other.cooldownReductionPerHaste;
         this.abilityHasteStacks = other.abilityHasteStacks;
         boss.enableRuneShieldAbility(this);
      } else if (modifierType == ModifierType.ABILITY_HASTE) {
         this.abilityHasteStacks++;
         boss.enableRuneShieldAbility(this);
      }
   }

   public int getCooldownTicks() {
      return this.cooldownTicks;
   }

   public int getDurationTicks() {
      return this.durationTicks;
   }

   /**
    * The name is upper-cased with Locale.ROOT to match the enum constant, so a stored "pink" gives
    * PINK. Any name with no matching constant falls back to WHITE rather than throwing.
    */
   public BossEvent.BossBarColor getColor() {
      try {
         return BossEvent.BossBarColor.valueOf(this.colorName.toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException e) {
         return BossEvent.BossBarColor.WHITE;
      }
   }

   public float getParticleRadius() {
      return this.particleRadius;
   }

   public double getCooldownReductionPerHaste() {
      return this.cooldownReductionPerHaste;
   }

   public int getAbilityHasteStacks() {
      return this.abilityHasteStacks;
   }
}
