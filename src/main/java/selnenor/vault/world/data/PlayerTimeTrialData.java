/*
 * Keeps each player's best time per objective key as world save data and sends those times to the
 * player's client. A lower time counts as better, and an objective with no recorded time reads as
 * Integer.MAX_VALUE. Times are stored only through updateBestTime, which marks the data changed so
 * the game saves it. The ServerPlayer overloads also push the affected values over the mod's
 * network channel.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundUpdateTimeTrialData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PlayerTimeTrialData extends SavedData {
   protected static final String DATA_NAME = "the_vault_TimeTrial";
   private final Map<UUID, Map<String, Integer>> times = new HashMap<>();

   public int getBestTime(Player player, String objective) {
      return this.getBestTime(player.m_142081_(), objective);
   }

   public int getBestTime(UUID playerUuid, String objective) {
      // Integer.MAX_VALUE stands in for "no time yet", so any real time beats it.
      return this.times.getOrDefault(playerUuid, Map.of()).getOrDefault(objective, Integer.MAX_VALUE);
   }

   public void updateBestTime(ServerPlayer player, String objective, int time) {
      this.updateBestTime(player.m_142081_(), objective, time);
      // The sync runs whether or not the time improved, sending the stored best.
      this.syncObjective(player, objective);
   }

   /**
    * Only a strictly lower time is stored: with a best of 1200, a time of 1150 replaces it, while
    * 1200 or more changes nothing and marks nothing dirty.
    */
   public void updateBestTime(UUID playerUuid, String objective, int time) {
      Map<String, Integer> map = this.times.computeIfAbsent(playerUuid, id -> new HashMap<>());
      int currentBest = map.getOrDefault(objective, Integer.MAX_VALUE);
      if (time < currentBest) {
         map.put(objective, time);
         this.m_77762_();
      }
   }

   public void syncToClient(ServerPlayer player) {
      // A player with no times gets an empty map, which the client receives as a full update.
      Map<String, Integer> playerTimes = this.times.getOrDefault(player.m_142081_(), Map.of());
      ModNetwork.CHANNEL
         .sendTo(new ClientboundUpdateTimeTrialData.FullUpdate(playerTimes), player.f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
   }

   public void syncObjective(ServerPlayer player, String objectiveKey) {
      Map<String, Integer> playerTimes = this.times.getOrDefault(player.m_142081_(), Map.of());
      // An objective with no time is sent as Integer.MAX_VALUE.
      int time = playerTimes.getOrDefault(objectiveKey, Integer.MAX_VALUE);
      ModNetwork.CHANNEL
         .sendTo(new ClientboundUpdateTimeTrialData.ObjectiveUpdate(objectiveKey, time), player.f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
   }

   @Override
   public CompoundTag m_7176_(CompoundTag tag) {
      // Layout: Players holds one compound per player, with the Player UUID and a Times list of
      // Objective and Time pairs.
      ListTag players = new ListTag();
      this.times.forEach((uuid, map) -> {
         CompoundTag entry = new CompoundTag();
         entry.m_128362_("Player", uuid);
         ListTag list = new ListTag();
         map.forEach((obj, time) -> {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Objective", obj);
            t.m_128405_("Time", time);
            list.add(t);
         });
         entry.m_128365_("Times", list);
         players.add(entry);
      });
      tag.m_128365_("Players", players);
      return tag;
   }

   public void load(CompoundTag tag) {
      // Clearing first makes the load replace rather than merge into existing times.
      this.times.clear();
      ListTag players = tag.m_128437_("Players", 10);

      for (int i = 0; i < players.size(); i++) {
         CompoundTag entry = players.m_128728_(i);
         UUID playerUuid = entry.m_128342_("Player");
         Map<String, Integer> map = new HashMap<>();
         ListTag list = entry.m_128437_("Times", 10);

         for (int j = 0; j < list.size(); j++) {
            CompoundTag t = list.m_128728_(j);
            map.put(t.m_128461_("Objective"), t.m_128451_("Time"));
         }

         this.times.put(playerUuid, map);
      }
   }

   public static PlayerTimeTrialData get(ServerLevel world) {
      return get(world.m_142572_());
   }

   public static PlayerTimeTrialData get(MinecraftServer server) {
      // Uses the overworld's data storage, reading the saved entry through loadStatic or starting
      // empty.
      return server.m_129783_()
         .m_8895_()
         .m_164861_(PlayerTimeTrialData::loadStatic, PlayerTimeTrialData::new, "the_vault_TimeTrial");
   }

   private static PlayerTimeTrialData loadStatic(CompoundTag tag) {
      PlayerTimeTrialData data = new PlayerTimeTrialData();
      data.load(tag);
      return data;
   }

   public static PlayerTimeTrialData get() {
      // Needs a running server, because it looks the current one up.
      return get(ServerLifecycleHooks.getCurrentServer());
   }
}
