package selnenor.vault.client.data;

public class ClientArchetypeData {
   /**
    * The player's chosen archetype id; empty when none.
    */
   private static String archetypeId = "";
   /**
    * Set when the server asked for the archetype screen with the last update; taken once.
    */
   private static boolean screenRequested = false;

   public static void receive(String archetypeId, boolean openScreen) {
      ClientArchetypeData.archetypeId = archetypeId == null ? "" : archetypeId;
      screenRequested |= openScreen;
   }

   public static String getArchetypeId() {
      return archetypeId;
   }

   /**
    * Whether a screen was requested since the last call; clears the request.
    */
   public static boolean takeScreenRequest() {
      boolean requested = screenRequested;
      screenRequested = false;
      return requested;
   }
}
