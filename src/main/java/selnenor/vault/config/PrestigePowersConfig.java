/*
 * Loads the prestige skill tree together with a price ladder for prestige tiers. onLoad runs after
 * reading: it supplies a default ladder if none is present, repairs missing or negative ladder
 * values, and logs any errors PrestigeLadder finds between the tree and the ladder. Those errors
 * do not reject the file, and isValid checks only that a tree exists.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.PrestigeLadder;
import selnenor.vault.skill.tree.PrestigeTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class PrestigePowersConfig extends Config {
   @Expose
   public PrestigeTree tree;
   @Expose
   private PrestigePowersConfig.Ladder ladder;

   public String getName() {
      return "prestige_powers";
   }

   public Optional<PrestigeTree> get() {
      return Optional.of(this.tree);
   }

   public Optional<Skill> getTalentById(String name) {
      return this.tree.getForId(name);
   }

   public PrestigePowersConfig.Ladder getLadder() {
      return this.ladder;
   }

   protected void onLoad(@Nullable Config oldConfigInstance) {
      if (this.ladder == null) {
         VaultMod.LOGGER.warn("prestige_powers.json has no ladder, using the default ladder prices");
         this.ladder = new PrestigePowersConfig.Ladder();
      }

      this.ladder.fillMissingValues();
      if (this.tree != null) {
         PrestigeLadder.findConfigErrors(this.tree, this.ladder).forEach(error -> VaultMod.LOGGER.error("prestige_powers.json: {}", error));
      }
   }

   protected boolean isValid() {
      return this.tree != null;
   }

   protected void reset() {
      this.tree = new PrestigeTree();
      this.ladder = new PrestigePowersConfig.Ladder();
   }

   public static class Ladder {
      /**
       * When Gson creates Ladder through its no-argument constructor, these initial values stay
       * for any field absent from the JSON. An explicit null or negative value is corrected later
       * by fillMissingValues.
       */
      private static final List<Integer> DEFAULT_TIER_PRICES = List.of(250, 400, 700, 1100, 1800, 2700);
      private static final int DEFAULT_STEP_PERCENT_PER_TIER_OWNED = 20;
      private static final int DEFAULT_UNLOCK_LEVEL = 100;
      @Expose
      private List<Integer> tierPrices = new ArrayList<>(DEFAULT_TIER_PRICES);
      @Expose
      private Integer stepPercentPerTierOwned = 20;
      @Expose
      private Integer unlockLevel = 100;
      @Expose
      private Boolean requireHerald = true;

      private void fillMissingValues() {
         // One null or negative price replaces the whole list, not just that entry; [250, -1]
         // becomes all six defaults.
         if (this.tierPrices == null || this.tierPrices.isEmpty() || this.tierPrices.stream().anyMatch(price -> price == null || price < 0)) {
            VaultMod.LOGGER.warn("prestige_powers.json: ladder tierPrices missing or invalid, using {}", DEFAULT_TIER_PRICES);
            this.tierPrices = new ArrayList<>(DEFAULT_TIER_PRICES);
         }

         if (this.stepPercentPerTierOwned == null || this.stepPercentPerTierOwned < 0) {
            this.stepPercentPerTierOwned = 20;
         }

         if (this.unlockLevel == null || this.unlockLevel < 0) {
            this.unlockLevel = 100;
         }

         if (this.requireHerald == null) {
            this.requireHerald = true;
         }
      }

      public int getTierCount() {
         return this.tierPrices.size();
      }

      public int getTierPrice(int tier) {
         // Tiers are 1-based, so with the defaults tier 1 costs 250 and tier 6 costs 2700. A tier
         // of 0 or one above getTierCount throws IndexOutOfBoundsException.
         return this.tierPrices.get(tier - 1);
      }

      public int getStepPercentPerTierOwned() {
         // Unboxing here is safe only after fillMissingValues has replaced any null.
         return this.stepPercentPerTierOwned;
      }

      public int getUnlockLevel() {
         return this.unlockLevel;
      }

      public boolean isHeraldRequired() {
         return this.requireHerald;
      }
   }
}
