package selnenor.vault.client.data;

import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.TalentTree;

import java.util.List;

public class ClientTalentData {
   /**
    * The player's talent tree as last sent by the server; empty until the first update.
    */
   private static TalentTree tree = new TalentTree();

   public static TalentTree getTree() {
      return tree;
   }

   public static void updateTalents(TalentTree tree) {
      ClientTalentData.tree = tree;
   }

   /**
    * The unlocked tiered talents of the tree.
    */
   public static List<TieredSkill> getLearnedTalentNodes() {
      return tree.getAll(TieredSkill.class, Skill::isUnlocked);
   }
}
