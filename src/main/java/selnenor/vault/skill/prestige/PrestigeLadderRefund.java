/*
 * Prices a saved prestige tree when its powers are refunded or retired. getRefundedKnowledge sums,
 * for each unlocked power, either a fixed price from LEGACY_PRICES or the learn points spent on
 * its tiers. getRetiredPowers finds unlocked powers that no longer exist in the config tree and
 * gives each one a buy-back price from the ladder. That price accounts for the owned powers left
 * on the same tier once this power and the ones retired before it on that tier are removed.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.config.PrestigePowersConfig;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.tree.PrestigeTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PrestigeLadderRefund {
   // Fixed refund per power id; powers not listed refund what was spent on their tiers
   public static final Map<String, Integer> LEGACY_PRICES = Map.ofEntries(Map.entry("ShadowCloakPower", 50), Map.entry("BountyCooldownReduction", 50), Map.entry("FallImmunity", 50), Map.entry("AetherSparkTrinket", 100), Map.entry("KineticImmunity", 100), Map.entry("Shielded", 100), Map.entry("PickupRange", 200), Map.entry("BlackMarketRerolls", 200), Map.entry("EnderAnchorPower", 200), Map.entry("ChainMiner", 400), Map.entry("NoVoidUses", 400), Map.entry("CrateTier", 400), Map.entry("ChampionsDamage", 600), Map.entry("TripleJump", 600), Map.entry("GluttonyPower", 600), Map.entry("SuperCrystals", 800), Map.entry("NoCharmsUses", 800), Map.entry("StepUpPower", 800), Map.entry("CatDodge", 1000), Map.entry("TreasureHunterPower", 1000), Map.entry("RegenerationPower", 1200), Map.entry("BlackMarketer", 1200), Map.entry("TemporalShardChance", 1200), Map.entry("TheCarapace", 1400), Map.entry("NoTrinketUses", 1400), Map.entry("CommanderPower", 1400), Map.entry("MovementSpeedMultiplier", 1600), Map.entry("ToolDurabilityPower", 1600), Map.entry("OriginalWardPower", 1800), Map.entry("ElytraWings", 1800), Map.entry("GearDurabilityPower", 1800), Map.entry("Fruity", 2000), Map.entry("MasterfulPower", 2000), Map.entry("BerserkPower", 2000));

   private PrestigeLadderRefund() {
   }

   public static int getRefundedKnowledge(PrestigeTree savedTree) {
      int refund = 0;

      for (TieredSkill power : PrestigeLadder.getPowers(savedTree)) {
         if (power.isUnlocked()) {
            // A listed id overrides what was spent, so an unlocked "ChainMiner" always adds 400.
            // The spent-point sum is still computed even when it ends up unused.
            refund += LEGACY_PRICES.getOrDefault(power.getId(), getSavedPrice(power));
         }
      }

      return refund;
   }

   public static List<RetiredPower> getRetiredPowers(PrestigeTree savedTree, PrestigeTree configTree, PrestigePowersConfig.Ladder ladder) {
      Set<String> learnedPowerIds = PrestigeLadder.getLearnedPowerIds(savedTree);
      Map<Integer, Integer> retiredCountPerTier = new HashMap<>();
      List<RetiredPower> retiredPowers = new ArrayList<>();

      for (TieredSkill power : PrestigeLadder.getPowers(savedTree)) {
         // A power is retired only when it is unlocked in the saved tree and the current config
         // tree has no power with its id.
         if (power.isUnlocked() && !PrestigeLadder.findPower(configTree, power.getId()).isPresent()) {
            int tier = PrestigeLadder.getTier(power);
            // merge returns the new count, so subtracting 1 gives the number of earlier retirees
            // on this tier: 0 for the first, 1 for the second.
            int retiredBeforeOnTier = retiredCountPerTier.merge(tier, 1, Integer::sum) - 1;
            retiredPowers.add(new RetiredPower(power, getBuyBackPrice(ladder, savedTree, learnedPowerIds, tier, retiredBeforeOnTier)));
         }
      }

      return retiredPowers;
   }

   private static int getBuyBackPrice(PrestigePowersConfig.Ladder ladder, PrestigeTree savedTree, Set<String> learnedPowerIds, int tier, int retiredBeforeOnTier) {
      // Tiers outside the ladder cost nothing to buy back.
      if (!PrestigeLadder.isOnLadder(ladder, tier)) {
         return 0;
      } else {
         // For example, with 3 owned on the tier and one earlier retiree, 3 − 1 − 1 = 1, and the
         // price uses that count. The clamp keeps the count from dropping below 0.
         int ownedOnTierAfterRemoval = PrestigeLadder.countOwnedOnTier(savedTree, learnedPowerIds, tier) - 1 - retiredBeforeOnTier;
         return PrestigeLadder.getPrice(ladder, tier, Math.max(0, ownedOnTierAfterRemoval));
      }
   }

   /**
    * Only tiers that are PrestigePower instances add their spent additional learn points; other
    * tier types add nothing.
    */
   private static int getSavedPrice(TieredSkill power) {
      int price = 0;

      for (LearnableSkill tier : power.getTiers()) {
         if (tier instanceof PrestigePower prestigePower) {
            price += prestigePower.getSpentAdditionalLearnPoints();
         }
      }

      return price;
   }

   /**
    * Pairs a retired power with its buy-back price, which getRetiredPowers stores in
    * refundedKnowledge.
    */
   public static record RetiredPower(TieredSkill power, int refundedKnowledge) {
   }
}
