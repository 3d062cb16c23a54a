package selnenor.vault.client.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public class ClientTeamTaskData {
   /**
    * Every team task and each team's progress on it, as the saved NBT of the server's copy: one
    * compound per task id, holding each team's progress by team name.
    */
   private static CompoundTag data = new CompoundTag();

   public static void receiveAll(CompoundTag data) {
      ClientTeamTaskData.data = data;
   }

   /**
    * Merges the progress of the named teams on one task into the copy.
    */
   public static void update(String taskId, Map<String, Integer> progress) {
      CompoundTag task = data.m_128469_(taskId);
      progress.forEach(task::m_128405_);
      data.m_128365_(taskId, task);
   }

   public static void remove(String taskId) {
      data.m_128473_(taskId);
   }

   public static CompoundTag getData() {
      return data;
   }

   /**
    * Each team's progress on the task, by team name.
    */
   public static Map<String, Integer> getProgress(String taskId) {
      Map<String, Integer> progress = new HashMap<>();
      CompoundTag task = data.m_128469_(taskId);
      for (String team : task.m_128431_()) {
         progress.put(team, task.m_128451_(team));
      }
      return progress;
   }
}
