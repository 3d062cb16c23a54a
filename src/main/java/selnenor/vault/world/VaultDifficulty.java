/*
 * The vault difficulty a player (or the whole world) plays at, kept in WorldSettings and locked
 * into each vault. Each level scales mob and boss health and damage, bounty targets and time
 * limits and the compass requirement, and switches on the harsher mob behaviours from HARD up.
 * The levels are ordered from easiest to hardest; isAtLeast compares that order. getKey is the
 * lowercase name used in configs and NBT; byName accepts it or the constant's name, byId the
 * ordinal sent over the network.
 */
package selnenor.vault.world;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

public enum VaultDifficulty {
   PIECE_OF_CAKE("Piece of Cake", ChatFormatting.AQUA, 0.5F, 0.5F, 0.75F, 0.75F, 0.5F, 0.5F, 0.5F, false, false, false),
   EASY("Easy", ChatFormatting.GREEN, 0.75F, 0.75F, 0.9F, 0.9F, 0.75F, 0.75F, 0.75F, false, false, false),
   NORMAL("Normal", ChatFormatting.WHITE, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, false, false, false),
   HARD("Hard", ChatFormatting.GOLD, 1.5F, 1.5F, 1.25F, 1.25F, 1.25F, 1.25F, 1.25F, true, false, true),
   IMPOSSIBLE("Impossible", ChatFormatting.RED, 2.0F, 2.0F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, true, true, true),
   FRAGGED("Fragged", ChatFormatting.DARK_PURPLE, 3.0F, 3.0F, 2.0F, 2.0F, 2.0F, 2.0F, 2.0F, true, true, true);

   private final String displayName;
   private final ChatFormatting color;
   private final float healthMultiplier;
   private final float damageMultiplier;
   private final float bossHealthMultiplier;
   private final float bossDamageMultiplier;
   private final float bountyCountMultiplier;
   private final float bountyTimeDivisor;
   private final float compassRequirementScalar;
   private final boolean trapChestDisappear;
   private final boolean antiNerdPoleAi;
   private final boolean championRangeAttack;

   private VaultDifficulty(String displayName, ChatFormatting color, float healthMultiplier, float damageMultiplier,
                           float bossHealthMultiplier, float bossDamageMultiplier, float bountyCountMultiplier,
                           float bountyTimeDivisor, float compassRequirementScalar, boolean trapChestDisappear,
                           boolean antiNerdPoleAi, boolean championRangeAttack) {
      this.displayName = displayName;
      this.color = color;
      this.healthMultiplier = healthMultiplier;
      this.damageMultiplier = damageMultiplier;
      this.bossHealthMultiplier = bossHealthMultiplier;
      this.bossDamageMultiplier = bossDamageMultiplier;
      this.bountyCountMultiplier = bountyCountMultiplier;
      this.bountyTimeDivisor = bountyTimeDivisor;
      this.compassRequirementScalar = compassRequirementScalar;
      this.trapChestDisappear = trapChestDisappear;
      this.antiNerdPoleAi = antiNerdPoleAi;
      this.championRangeAttack = championRangeAttack;
   }

   public int getId() {
      return this.ordinal();
   }

   public String getKey() {
      return this.name().toLowerCase(Locale.ROOT);
   }

   public Component getDisplayName() {
      return new TextComponent(this.displayName).m_130940_(this.color);
   }

   public float getHeathMultiplier() {
      return this.healthMultiplier;
   }

   public float getDamageMultiplier() {
      return this.damageMultiplier;
   }

   public float getBossHealthMultiplier() {
      return this.bossHealthMultiplier;
   }

   public float getBossDamageMultiplier() {
      return this.bossDamageMultiplier;
   }

   public float getBountyCountMultiplier() {
      return this.bountyCountMultiplier;
   }

   /** Bounty time limits are divided by this, so harder levels get less time. */
   public float getBountyTimeDivisor() {
      return this.bountyTimeDivisor;
   }

   public float getCompassRequirementScalar() {
      return this.compassRequirementScalar;
   }

   public boolean isTrapChestDisappear() {
      return this.trapChestDisappear;
   }

   public boolean shouldAddAntiNerdPoleAi() {
      return this.antiNerdPoleAi;
   }

   public boolean shouldChampionRangeAttack() {
      return this.championRangeAttack;
   }

   public boolean isAtLeast(VaultDifficulty other) {
      return this.ordinal() >= other.ordinal();
   }

   /** An id out of range (an older or newer client) reads as NORMAL. */
   public static VaultDifficulty byId(int id) {
      VaultDifficulty[] values = values();
      return id >= 0 && id < values.length ? values[id] : NORMAL;
   }

   /** Matches the key or the constant name, ignoring case; null when nothing matches. */
   @Nullable
   public static VaultDifficulty byName(@Nullable String name) {
      if (name == null) {
         return null;
      }

      for (VaultDifficulty difficulty : values()) {
         if (difficulty.getKey().equalsIgnoreCase(name) || difficulty.name().equalsIgnoreCase(name)) {
            return difficulty;
         }
      }

      return null;
   }
}
