package selnenor.vault.client.data;

import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public class ClientAbilityData {
   /**
    * The player's ability tree as last sent by the server; empty until the first update.
    */
   private static AbilityTree tree = new AbilityTree();
   /**
    * Ids of the abilities that are burnt out right now.
    */
   private static final Set<String> burntOut = new HashSet<>();

   public static AbilityTree getTree() {
      return tree;
   }

   public static void updateAbilities(AbilityTree tree) {
      ClientAbilityData.tree = tree;
   }

   /**
    * The id of the selected family, as the server chose it.
    */
   public static void updateSelectedAbility(@Nullable String selectedAbility) {
      tree.selectFromServer(selectedAbility);
   }

   /**
    * Applies a cooldown and active state the server reports for one ability (looked up by the id
    * of the ability or of any skill above it).
    */
   public static void updateActivity(String abilityId, int cooldownTicks, int maxCooldownTicks, boolean active) {
      Optional<Skill> skill = tree.getForId(abilityId);
      if (skill.isEmpty()) {
         return;
      }
      Ability ability = skill.get() instanceof Ability direct ? direct : AbilityTree.getAbility(skill.get());
      if (ability != null) {
         ability.setCooldown(cooldownTicks, maxCooldownTicks);
         ability.setActive(active);
      }
   }

   /**
    * The ability in effect for the selected family, or null.
    */
   @Nullable
   public static Ability getSelectedAbility() {
      return tree.getSelectedAbility().orElse(null);
   }

   /**
    * The chosen form of each learned family, in tree order.
    */
   public static List<TieredSkill> getLearnedAbilities() {
      List<TieredSkill> learned = new ArrayList<>();
      for (SpecializedSkill family : tree.getLearnedFamilies()) {
         if (family.getSpecialization() instanceof TieredSkill tiered) {
            learned.add(tiered);
         }
      }
      return learned;
   }

   /**
    * The position in {@link #getLearnedAbilities()} of the form with the given id, or -1.
    */
   public static int getIndexOf(String id) {
      List<TieredSkill> learned = getLearnedAbilities();
      for (int i = 0; i < learned.size(); i++) {
         if (learned.get(i).getId() != null && learned.get(i).getId().equals(id)) {
            return i;
         }
      }
      return -1;
   }

   public static void setBurntOut(Set<String> burntOut) {
      ClientAbilityData.burntOut.clear();
      ClientAbilityData.burntOut.addAll(burntOut);
   }

   /**
    * Whether the ability, or the form or family it belongs to, is burnt out.
    */
   public static boolean isBurntOut(@Nullable Ability ability) {
      for (Skill skill = ability; skill != null; skill = skill.getParent()) {
         if (skill.getId() != null && burntOut.contains(skill.getId())) {
            return true;
         }
      }
      return false;
   }
}
