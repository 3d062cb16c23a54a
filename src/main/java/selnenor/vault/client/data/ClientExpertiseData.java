package selnenor.vault.client.data;

import selnenor.vault.skill.tree.ExpertiseTree;

public class ClientExpertiseData {
   /**
    * The player's expertise tree as last sent by the server; an empty tree until the first
    * update.
    */
   private static ExpertiseTree expertises = new ExpertiseTree();

   public static ExpertiseTree getExpertises() {
      return expertises;
   }

   public static void updateExpertises(ExpertiseTree tree) {
      expertises = tree;
   }
}
