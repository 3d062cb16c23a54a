/*
 * Resolves skill data for the altar screen on the client. It prefers the synced ability and talent
 * trees and falls back to the configured trees, or to new empty ones, when the synced tree is null
 * or has no skills. Names, ability group lookups and build point costs all go through these two
 * base trees, so they follow whichever source is current. A skill point cost adds up the learn
 * point cost of every tier each pick reaches. A build's display icon falls back to its
 * highest-tier ability.
 */
package selnenor.vault.client.gui.screen.block.skillaltar;

import selnenor.vault.client.data.ClientAbilityData;
import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.greed.tree.GreedTreeRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.builds.SkillBuild;
import selnenor.vault.skill.builds.SkillBuildIcon;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class SkillAltarClientTrees {
   private SkillAltarClientTrees() {
   }

   public static AbilityTree abilityBase() {
      AbilityTree synced = ClientAbilityData.getTree();
      // A synced tree with no skills counts as missing, so the config tree is used instead.
      return synced != null && !synced.skills.isEmpty() ? synced : ModConfigs.ABILITIES.<AbilityTree>get().orElseGet(AbilityTree::new);
   }

   public static TalentTree talentBase() {
      TalentTree synced = ClientTalentData.getTree();
      return synced != null && !synced.skills.isEmpty() ? synced : ModConfigs.TALENTS.<TalentTree>get().orElseGet(TalentTree::new);
   }

   public static String skillName(String skillId) {
      // Looks up abilities first, then talents. If neither matches or the name is blank, the id is
      // shown with underscores as spaces, so mega_jump becomes mega jump.
      Optional<Skill> skill = abilityBase().<Skill>getForId(skillId).or(() -> talentBase().<Skill>getForId(skillId));
      return skill.map(Skill::getName).filter(name -> name != null && !name.isBlank()).orElse(skillId.replace('_', ' '));
   }

   /**
    * Returns the id of the specialization's parent only when that parent is a SpecializedSkill,
    * and empty otherwise.
    */
   public static Optional<String> abilityGroupId(String specializationId) {
      return abilityBase()
         .<Skill>getForId(specializationId)
         .map(Skill::getParent)
         .filter(SpecializedSkill.class::isInstance)
         .map(Skill::getId);
   }

   public static int skillPointCost(SkillBuild build) {
      int cost = 0;
      AbilityTree abilities = abilityBase();

      for (SkillBuild.AbilityPick pick : build.abilities()) {
         // A pick whose id is unknown, or whose skill is not a TieredSkill, adds nothing.
         cost += tieredSkill(abilities.<Skill>getForId(pick.specializationId())).map(tiered -> tierCost(tiered, pick.tier())).orElse(0);
      }

      TalentTree talents = talentBase();

      for (SkillBuild.TalentPick pick : build.talents()) {
         cost += tieredSkill(talents.<Skill>getForId(pick.talentId())).map(tiered -> tierCost(tiered, pick.tier())).orElse(0);
      }

      return cost;
   }

   public static int greedPointCost(SkillBuild build) {
      // Returns 0 while no greed tree config is loaded.
      return ModConfigs.GREED_TREE == null ? 0 : GreedTreeRules.getSpentPoints(ModConfigs.GREED_TREE, build.greedNodeIds());
   }

   public static SkillBuildIcon displayIcon(SkillBuild build) {
      // An explicit icon wins. Otherwise the ability pick with the highest tier supplies the icon,
      // and a build without abilities gets NONE.
      if (!build.icon().isNone()) {
         return build.icon();
      } else {
         return build.abilities()
            .stream()
            .max(Comparator.comparingInt(SkillBuild.AbilityPick::tier))
            .<SkillBuildIcon>map(pick -> new SkillBuildIcon(SkillBuildIcon.Kind.ABILITY, pick.specializationId()))
            .orElse(SkillBuildIcon.NONE);
      }
   }

   private static Optional<TieredSkill> tieredSkill(Optional<Skill> skill) {
      return skill.filter(TieredSkill.class::isInstance).map(TieredSkill.class::cast);
   }

   /**
    * Sums the costs of the first tier tiers, capped at the tier count. For example, tier 3 over
    * costs 1, 2, 2, 3 gives 5, and tier 0 or below gives 0.
    */
   private static int tierCost(TieredSkill tiered, int tier) {
      List<LearnableSkill> tiers = tiered.getTiers();
      int cost = 0;

      for (int index = 0; index < Math.min(tier, tiers.size()); index++) {
         cost += tiers.get(index).getLearnPointCost();
      }

      return cost;
   }
}
