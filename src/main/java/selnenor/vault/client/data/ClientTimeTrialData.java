/*
 * Stores a time for each objective name on the client, either one at a time or by replacing the
 * whole map.
 */
package selnenor.vault.client.data;

import java.util.HashMap;
import java.util.Map;

public class ClientTimeTrialData {
   private static final Map<String, Integer> objectiveTimes = new HashMap<>();

   public static void updateObjectiveTime(String objective, int time) {
      objectiveTimes.put(objective, time);
   }

   public static void receiveUpdate(Map<String, Integer> data) {
      objectiveTimes.clear();
      objectiveTimes.putAll(data);
   }

   public static Map<String, Integer> getObjectiveTimes() {
      // Returns the live map, so callers see later updates and can change it.
      return objectiveTimes;
   }

   public static int getObjectiveTime(String objective) {
      // An objective with no time reads as Integer.MAX_VALUE, which compares greater than any
      // recorded time.
      return objectiveTimes.getOrDefault(objective, Integer.MAX_VALUE);
   }
}
