/*
 * Holds the player's proficiency on the client; it reads 0 until the first update overwrites it.
 */
package selnenor.vault.client.data;

public class ClientProficiencyData {
   private static int proficiency = 0;

   public static int getProficiency() {
      return proficiency;
   }

   public static void updateProficiency(int proficiency) {
      ClientProficiencyData.proficiency = proficiency;
   }
}
