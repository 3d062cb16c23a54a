/*
 * Holds the rules for buying prestige powers on a tiered ladder. These rules cover which tree
 * skills count as powers, what tier each sits on, what the next one on a tier costs and whether it
 * may be bought now. A power is a TieredSkill whose first tier is a PrestigePower, and the tree
 * queries rescan the tree's skills on every call, with nothing cached. checkPlan chains the
 * pieces: it checks the unlock seal, then walks the planned ids, testing availability and price
 * against a growing set of owned ids and a shrinking Knowledge budget. findConfigErrors reports
 * ids and tiers that make powers unbuyable, and nested records carry results and refusal text.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.config.PrestigePowersConfig;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.util.RomanNumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class PrestigeLadder {
   private PrestigeLadder() {
   }

   /**
    * Keeps tree order and drops skills whose first tier is not a PrestigePower.
    */
   public static List<TieredSkill> getPowers(PrestigeTree tree) {
      List<TieredSkill> result = new ArrayList<>();

      for (Skill child : tree.skills) {
         if (child instanceof TieredSkill tiered && getFirstPrestigePower(tiered).isPresent()) {
            result.add(tiered);
         }
      }

      return result;
   }

   /**
    * A linear scan on each call; the first power with an equal id wins, and a null id matches a
    * power whose id is null.
    */
   public static Optional<TieredSkill> findPower(PrestigeTree tree, String id) {
      for (TieredSkill power : getPowers(tree)) {
         if (Objects.equals(power.getId(), id)) {
            return Optional.of(power);
         }
      }

      return Optional.empty();
   }

   /**
    * Reads only the first tier; 0 means there is no PrestigePower there, and isOnLadder treats 0
    * as off the ladder.
    */
   public static int getTier(TieredSkill power) {
      return getFirstPrestigePower(power).map(PrestigePower::getTier).orElse(0);
   }

   public static List<TieredSkill> getPowersOnTier(PrestigeTree tree, int tier) {
      return getPowers(tree).stream().filter(power -> getTier(power) == tier).toList();
   }

   /**
    * LinkedHashSet keeps tree order and collapses repeated ids.
    */
   public static Set<String> getLearnedPowerIds(PrestigeTree tree) {
      Set<String> learned = new LinkedHashSet<>();

      for (TieredSkill power : getPowers(tree)) {
         if (power.isUnlocked()) {
            learned.add(power.getId());
         }
      }

      return learned;
   }

   /**
    * ownedPowerIds need not match the tree's unlocked state; checkPlan passes the learned ids plus
    * the ids already planned.
    */
   public static int countOwnedOnTier(PrestigeTree tree, Set<String> ownedPowerIds, int tier) {
      int count = 0;

      for (TieredSkill power : getPowers(tree)) {
         if (getTier(power) == tier && ownedPowerIds.contains(power.getId())) {
            count++;
         }
      }

      return count;
   }

   /**
    * Example: a tier price of 100, a step of 25 and two powers owned on the tier give 100 +
    * round(100 * 25 * 2 / 100.0) = 150; with none owned, the price is the bare tier price.
    */
   public static int getPrice(PrestigePowersConfig.Ladder ladder, int tier, int ownedOnTier) {
      int base = ladder.getTierPrice(tier);
      // every power already owned on the tier raises the price by the step percent
      return base + Math.round(base * ladder.getStepPercentPerTierOwned() * ownedOnTier / 100.0F);
   }

   public static int getPrice(PrestigePowersConfig.Ladder ladder, PrestigeTree tree, Set<String> ownedPowerIds, TieredSkill power) {
      int tier = getTier(power);
      return getPrice(ladder, tier, countOwnedOnTier(tree, ownedPowerIds, tier));
   }

   /**
    * Tiers run from 1 to getTierCount inclusive; 0 and negative tiers are never on the ladder.
    */
   public static boolean isOnLadder(PrestigePowersConfig.Ladder ladder, int tier) {
      return tier >= 1 && tier <= ladder.getTierCount();
   }

   public static PrestigeLadder.Availability getAvailability(
      PrestigePowersConfig.Ladder ladder, PrestigeTree tree, Set<String> ownedPowerIds, String powerId
   ) {
      // The checks run in a fixed order, so a power that is both off the ladder and owned reports
      // NOT_ON_LADDER.
      Optional<TieredSkill> power = findPower(tree, powerId);
      if (power.isEmpty()) {
         return PrestigeLadder.Availability.blocked(PrestigeLadder.Reason.UNKNOWN_POWER, 0);
      } else {
         int tier = getTier(power.get());
         if (!isOnLadder(ladder, tier)) {
            return PrestigeLadder.Availability.blocked(PrestigeLadder.Reason.NOT_ON_LADDER, tier);
         } else if (ownedPowerIds.contains(powerId)) {
            return PrestigeLadder.Availability.blocked(PrestigeLadder.Reason.OWNED, tier);
         } else if (tier == 1) {
            return PrestigeLadder.Availability.available(tier);
         } else {
            // above tier I, the tier below must hold more owned powers than this tier
            int ownedOnTier = countOwnedOnTier(tree, ownedPowerIds, tier);
            int ownedOnTierBelow = countOwnedOnTier(tree, ownedPowerIds, tier - 1);
            return ownedOnTier >= ownedOnTierBelow
               ? new PrestigeLadder.Availability(PrestigeLadder.Reason.NEEDS_LOWER_TIER, tier, ownedOnTier, ownedOnTierBelow)
               : PrestigeLadder.Availability.available(tier);
         }
      }
   }

   public static PrestigeLadder.PlanCheck checkPlan(
      PrestigePowersConfig.Ladder ladder, PrestigeTree tree, PrestigeLadder.UnlockProgress progress, int unspentKnowledge, List<String> plannedPowerIds
   ) {
      // The seal is checked first; a sealed ladder refuses the whole plan, naming the first
      // planned id, or null for an empty plan.
      if (!progress.isMet(ladder)) {
         String focus = plannedPowerIds.isEmpty() ? null : plannedPowerIds.get(0);
         return PrestigeLadder.PlanCheck.refused(focus, PrestigeLadder.Availability.blocked(PrestigeLadder.Reason.SEALED, 0), 0, unspentKnowledge);
      } else {
         // Copies the learned ids so planned ids can be added without touching the tree; each
         // accepted planned power then counts toward later tier checks and prices, and a repeated
         // planned id is refused as OWNED.
         Set<String> running = new LinkedHashSet<>(getLearnedPowerIds(tree));
         int knowledgeLeft = unspentKnowledge;
         int totalPrice = 0;

         for (String powerId : plannedPowerIds) {
            PrestigeLadder.Availability availability = getAvailability(ladder, tree, running, powerId);
            if (!availability.isAvailable()) {
               // The first failing id stops the walk, and the refusal carries the Knowledge still
               // left at that point.
               return PrestigeLadder.PlanCheck.refused(powerId, availability, 0, knowledgeLeft);
            }

            int ownedOnTier = countOwnedOnTier(tree, running, availability.tier());
            int price = getPrice(ladder, availability.tier(), ownedOnTier);
            if (price > knowledgeLeft) {
               return PrestigeLadder.PlanCheck.refused(
                  powerId, PrestigeLadder.Availability.blocked(PrestigeLadder.Reason.NOT_ENOUGH_KNOWLEDGE, availability.tier()), price, knowledgeLeft
               );
            }

            knowledgeLeft -= price;
            totalPrice += price;
            running.add(powerId);
         }

         return PrestigeLadder.PlanCheck.accepted(totalPrice);
      }
   }

   public static List<String> findConfigErrors(PrestigeTree tree, PrestigePowersConfig.Ladder ladder) {
      List<String> errors = new ArrayList<>();
      Set<String> seenIds = new HashSet<>();

      for (TieredSkill power : getPowers(tree)) {
         // For a null id, the short-circuit skips seenIds.add, so each null id is reported without
         // being stored.
         if (power.getId() == null || !seenIds.add(power.getId())) {
            errors.add("the prestige power id " + power.getId() + " is missing or used twice");
         }

         int tier = getTier(power);
         if (!isOnLadder(ladder, tier)) {
            errors.add(power.getId() + " has tier " + tier + ", the ladder has tiers 1 to " + ladder.getTierCount() + " (it can't be bought)");
         }
      }

      return errors;
   }

   public static String getTierNumeral(int tier) {
      // Tiers below 1 fall back to plain digits, for example 0 prints as "0".
      return tier >= 1 ? RomanNumber.toRoman(tier) : String.valueOf(tier);
   }

   public static String formatKnowledge(int amount) {
      // Locale.ROOT grouping gives comma separators whatever the server locale, for example 12345
      // becomes "12,345".
      return String.format(Locale.ROOT, "%,d", amount);
   }

   private static Optional<PrestigePower> getFirstPrestigePower(TieredSkill power) {
      List<LearnableSkill> tiers = power.getTiers();
      // A null or empty tier list yields empty rather than throwing.
      return tiers != null && !tiers.isEmpty() && tiers.get(0) instanceof PrestigePower prestigePower ? Optional.of(prestigePower) : Optional.empty();
   }

   /**
    * ownedOnTier and ownedOnTierBelow are filled in only for NEEDS_LOWER_TIER; the factories leave
    * them at 0.
    */
   public record Availability(PrestigeLadder.Reason reason, int tier, int ownedOnTier, int ownedOnTierBelow) {
      public static PrestigeLadder.Availability available(int tier) {
         return new PrestigeLadder.Availability(PrestigeLadder.Reason.AVAILABLE, tier, 0, 0);
      }

      public static PrestigeLadder.Availability blocked(PrestigeLadder.Reason reason, int tier) {
         return new PrestigeLadder.Availability(reason, tier, 0, 0);
      }

      public boolean isAvailable() {
         return this.reason == PrestigeLadder.Reason.AVAILABLE;
      }
   }

   public record PlanCheck(boolean isAccepted, String refusedPowerId, PrestigeLadder.Availability refusal, int refusedPrice, int knowledgeLeft, int totalPrice) {
      /**
       * An accepted check carries AVAILABLE, so describeRefusal returns "Accepted"; knowledgeLeft
       * is 0 here and has meaning only for refusals.
       */
      public static PrestigeLadder.PlanCheck accepted(int totalPrice) {
         return new PrestigeLadder.PlanCheck(
            true, null, PrestigeLadder.Availability.available(0), 0, 0, totalPrice
         );
      }

      public static PrestigeLadder.PlanCheck refused(String powerId, PrestigeLadder.Availability refusal, int refusedPrice, int knowledgeLeft) {
         return new PrestigeLadder.PlanCheck(false, powerId, refusal, refusedPrice, knowledgeLeft, 0);
      }

      public String describeRefusal(PrestigePowersConfig.Ladder ladder) {
         // The switch covers every Reason without a default, so adding a constant fails to compile
         // until a case is added.
         return switch (this.refusal.reason()) {
            case AVAILABLE -> "Accepted";
            case UNKNOWN_POWER -> "That prestige power no longer exists";
            case NOT_ON_LADDER -> "That prestige power isn't on the ladder";
            case OWNED -> "You already own that prestige power";
            case SEALED -> PrestigeLadder.describeSeal(ladder);
            // Names the tier just below the refused one, for example tier III asks for another
            // tier II power.
            case NEEDS_LOWER_TIER -> "Take another tier " + PrestigeLadder.getTierNumeral(this.refusal.tier() - 1) + " power first";
            case NOT_ENOUGH_KNOWLEDGE -> "Needs " + PrestigeLadder.formatKnowledge(this.refusedPrice) + " Knowledge, you have "
               + PrestigeLadder.formatKnowledge(this.knowledgeLeft);
         };
      }
   }

   public static enum Reason {
      AVAILABLE,
      UNKNOWN_POWER,
      NOT_ON_LADDER,
      OWNED,
      SEALED,
      NEEDS_LOWER_TIER,
      NOT_ENOUGH_KNOWLEDGE;
   }

   /**
    * Supplied by the caller; this class never reads level or Herald state itself.
    */
   public record UnlockProgress(int vaultLevel, boolean heraldCompleted) {
      public boolean isLevelReached(PrestigePowersConfig.Ladder ladder) {
         return this.vaultLevel >= ladder.getUnlockLevel();
      }

      public boolean isHeraldDone(PrestigePowersConfig.Ladder ladder) {
         // When the ladder does not require the Herald, heraldCompleted is ignored.
         return !ladder.isHeraldRequired() || this.heraldCompleted;
      }

      public boolean isMet(PrestigePowersConfig.Ladder ladder) {
         return this.isLevelReached(ladder) && this.isHeraldDone(ladder);
      }
   }

   public static String describeSeal(PrestigePowersConfig.Ladder ladder) {
      return ladder.isHeraldRequired()
         ? "Unlocks at level " + ladder.getUnlockLevel() + " after the Herald"
         : "Unlocks at level " + ladder.getUnlockLevel();
   }
}
