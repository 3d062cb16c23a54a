package selnenor.vault.client.data;

public class ClientDamageData {
   /**
    * The player's damage multiplier as last sent by the server; 1 until the first update.
    */
   private static float damageMultiplier = 1.0F;

   public static float getCurrentDamageMultiplier() {
      return damageMultiplier;
   }

   public static void updateDamageMultiplier(float multiplier) {
      damageMultiplier = multiplier;
   }
}
