package selnenor.vault.client.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public class ClientPartyData {
   /**
    * The ids of the player's party members and its leader, as last sent by the server; no party
    * gives an empty list and a null leader.
    */
   private static final List<UUID> members = new ArrayList<>();
   @Nullable
   private static UUID leader = null;
   /**
    * The last positions the server sent for party members, by player id. Each update replaces
    * the whole set, so a member not sent is no longer cached.
    */
   private static final Map<UUID, PartyMember> cachedMembers = new HashMap<>();

   public static void receivePartyStatus(List<UUID> members, @Nullable UUID leader) {
      ClientPartyData.members.clear();
      ClientPartyData.members.addAll(members);
      ClientPartyData.leader = leader;
   }

   public static void receiveMembers(List<PartyMember> members) {
      cachedMembers.clear();
      for (PartyMember member : members) {
         cachedMembers.put(member.playerId, member);
      }
   }

   @Nullable
   public static PartyMember getCachedMember(UUID playerId) {
      return cachedMembers.get(playerId);
   }

   public static List<UUID> getMembers() {
      return List.copyOf(members);
   }

   @Nullable
   public static UUID getLeader() {
      return leader;
   }

   public static class PartyMember {
      public final UUID playerId;
      public final double posX;
      public final double posY;
      public final double posZ;

      public PartyMember(UUID playerId, double posX, double posY, double posZ) {
         this.playerId = playerId;
         this.posX = posX;
         this.posY = posY;
         this.posZ = posZ;
      }
   }
}
