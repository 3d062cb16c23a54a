package selnenor.vault.client.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class ClientSandEventData {
   /**
    * How many contributions the feed keeps; older ones drop off.
    */
   private static final int MAX_CONTRIBUTORS = 10;

   /**
    * The state of the sand event, as the saved NBT of the server's copy; empty until the first
    * update.
    */
   private static CompoundTag data = new CompoundTag();
   /**
    * The latest contributions, newest first.
    */
   private static final List<Contribution> contributors = new ArrayList<>();

   public static void receive(CompoundTag data) {
      ClientSandEventData.data = data;
   }

   public static CompoundTag getData() {
      return data;
   }

   public static void addContributor(Component contributor, int amount) {
      contributors.add(0, new Contribution(contributor, amount));
      while (contributors.size() > MAX_CONTRIBUTORS) {
         contributors.remove(contributors.size() - 1);
      }
   }

   public static List<Contribution> getContributors() {
      return List.copyOf(contributors);
   }

   public record Contribution(Component contributor, int amount) {
   }
}
