/*
 * Keeps each player's vault compass state as SavedData, keyed by player UUID, and exposes a
 * separate CLIENT instance. get(UUID) creates a default CompassInfo on first lookup. saveToPlayer
 * stores a replacement, and its ServerPlayer overload also sends that info to the player's client.
 * On save the map is written as two parallel lists, player ids and compass infos, matched by
 * position, and load rebuilds the map from them. CompassInfo holds the selected mode, a penalty
 * stack count and the game time of the last in-vault switch, from which the remaining switch
 * cooldown is computed.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.VaultCompassMode;
import selnenor.vault.network.message.ClientboundCompassDataSyncMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;

public class VaultPlayerCompassData extends SavedData {
   private static final String DATA_NAME = "the_vault_PlayerCompass";
   private final Map<UUID, VaultPlayerCompassData.CompassInfo> playerCompassMap;
   public static final VaultPlayerCompassData CLIENT = new VaultPlayerCompassData();

   public VaultPlayerCompassData.CompassInfo get(UUID playerUuid) {
      // computeIfAbsent stores the new default, so even a plain lookup adds the player to the
      // saved map, without the extra call that saveToPlayer makes after its put.
      return this.playerCompassMap.computeIfAbsent(playerUuid, uuid -> new VaultPlayerCompassData.CompassInfo());
   }

   public void saveToPlayer(UUID playerUuid, VaultPlayerCompassData.CompassInfo compassInfo) {
      this.playerCompassMap.put(playerUuid, compassInfo);
      this.m_77762_();
   }

   public void saveToPlayer(ServerPlayer player, VaultPlayerCompassData.CompassInfo compassInfo) {
      // The info is stored before it is synced, so the client receives the same object that is now
      // in the map.
      this.saveToPlayer(player.m_142081_(), compassInfo);
      this.sync(player, compassInfo);
   }

   /** Adds to the player's progress count for a compass mode, saves it and syncs the player. */
   public static void addProgress(ServerPlayer player, VaultCompassMode mode, int amount) {
      VaultPlayerCompassData data = get();
      VaultPlayerCompassData.CompassInfo info = data.get(player.m_142081_());
      info.addProgress(mode, amount);
      data.saveToPlayer(player, info);
   }

   public void sync(ServerPlayer player, VaultPlayerCompassData.CompassInfo info) {
      ModNetwork.CHANNEL
         .sendTo(
            new ClientboundCompassDataSyncMessage(info),
            player.f_8906_.f_9742_,
            NetworkDirection.PLAY_TO_CLIENT
         );
   }

   public void load(CompoundTag savedDataTag) {
      // Clearing first makes load replace the current contents instead of merging into them.
      this.playerCompassMap.clear();
      // Players and Infos are parallel lists: the id at index i belongs to the info at index i.
      ListTag playerIdList = savedDataTag.m_128437_("Players", 8);
      ListTag compassInfoList = savedDataTag.m_128437_("Infos", 10);

      // Iteration stops at the shorter list, so with 3 ids and 2 infos the third id is dropped
      // rather than read past the end.
      for (int playerIndex = 0; playerIndex < playerIdList.size() && playerIndex < compassInfoList.size(); playerIndex++) {
         // UUID.fromString throws IllegalArgumentException on a malformed id, which stops the rest
         // of the load.
         UUID playerId = UUID.fromString(playerIdList.m_128778_(playerIndex));
         VaultPlayerCompassData.CompassInfo compassInfo = new VaultPlayerCompassData.CompassInfo();
         compassInfo.deserializeNBT(compassInfoList.m_128728_(playerIndex));
         this.playerCompassMap.put(playerId, compassInfo);
      }
   }

   @NotNull
   @Override
   public CompoundTag m_7176_(CompoundTag outputTag) {
      ListTag playerIdList = new ListTag();
      ListTag compassInfoList = new ListTag();
      // Both lists are appended in the same callback, which keeps ids and infos aligned by index
      // for load.
      this.playerCompassMap.forEach((playerId, compassInfo) -> {
         playerIdList.add(StringTag.m_129297_(playerId.toString()));
         compassInfoList.add(compassInfo.serializeNBT());
      });
      outputTag.m_128365_("Players", playerIdList);
      outputTag.m_128365_("Infos", compassInfoList);
      return outputTag;
   }

   public static VaultPlayerCompassData get() {
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      return server.m_129783_()
         .m_8895_()
         .m_164861_(VaultPlayerCompassData::new, VaultPlayerCompassData::new, "the_vault_PlayerCompass");
   }

   public VaultPlayerCompassData() {
      this.playerCompassMap = new HashMap<>();
   }

   public VaultPlayerCompassData(CompoundTag savedDataTag) {
      this.playerCompassMap = new HashMap<>();
      this.load(savedDataTag);
   }

   public static class CompassInfo implements INBTSerializable<CompoundTag> {
      public static final int SWITCH_COOLDOWN_TICKS = 2400;
      private static final long NO_SWITCH_YET = Long.MIN_VALUE;
      private VaultCompassMode currentMode;
      private int penaltyStacks;
      /**
       * Holds the game time of the last switch inside a vault, or Long.MIN_VALUE when no switch
       * has been recorded.
       */
      private long lastVaultSwitchAt;
      private final Map<VaultCompassMode, Integer> progress = new HashMap<>();

      public CompassInfo() {
         this.currentMode = VaultCompassMode.EXIT;
         this.penaltyStacks = 0;
         this.lastVaultSwitchAt = Long.MIN_VALUE;
      }

      public VaultCompassMode getMode() {
         return this.currentMode;
      }

      public void setMode(VaultCompassMode mode) {
         this.currentMode = mode;
      }

      public int getPenaltyStacks() {
         return this.penaltyStacks;
      }

      public void incrementPenaltyStacks() {
         // No upper bound is applied here; only deserializeNBT clamps the count, and only from
         // below at 0.
         this.penaltyStacks++;
      }

      public void resetPenaltyStacks() {
         this.penaltyStacks = 0;
      }

      public boolean hasSwitchedInVault() {
         return this.lastVaultSwitchAt != Long.MIN_VALUE;
      }

      public long switchCooldownTicksLeft(long gameTime) {
         if (!this.hasSwitchedInVault()) {
            return 0L;
         } else {
            // Example: after a switch at game time 10000, a call at 11000 gives 1400, and from
            // 12400 on max keeps the result at 0.
            return Math.max(0L, this.lastVaultSwitchAt + 2400L - gameTime);
         }
      }

      public void markVaultSwitch(long gameTime) {
         this.lastVaultSwitchAt = gameTime;
      }

      public int getProgress(VaultCompassMode mode) {
         return this.progress.getOrDefault(mode, 0);
      }

      public void addProgress(VaultCompassMode mode, int amount) {
         this.progress.merge(mode, amount, Integer::sum);
      }

      public void resetVaultSwitches() {
         this.lastVaultSwitchAt = Long.MIN_VALUE;
      }

      @Override
      public CompoundTag serializeNBT() {
         CompoundTag compassDataTag = new CompoundTag();
         compassDataTag.m_128359_("Mode", this.currentMode.name());
         compassDataTag.m_128405_("PenaltyStacks", this.penaltyStacks);
         // The key is written only after a switch, so the sentinel is never stored and an absent
         // key reads back as no switch.
         if (this.hasSwitchedInVault()) {
            compassDataTag.m_128356_("LastVaultSwitchAt", this.lastVaultSwitchAt);
         }

         CompoundTag progressTag = new CompoundTag();
         this.progress.forEach((mode, count) -> progressTag.m_128405_(mode.name(), count));
         compassDataTag.m_128365_("Progress", progressTag);
         return compassDataTag;
      }

      @Override
      public void deserializeNBT(CompoundTag compassDataTag) {
         // valueOf throws IllegalArgumentException if the stored name matches no VaultCompassMode
         // constant.
         this.currentMode = VaultCompassMode.valueOf(compassDataTag.m_128461_("Mode"));
         if (compassDataTag.m_128425_("PenaltyStacks", 3)) {
            // When the check fails the count becomes 0, and a negative stored count is raised to
            // 0.
            this.penaltyStacks = Math.max(0, compassDataTag.m_128451_("PenaltyStacks"));
         } else {
            this.penaltyStacks = 0;
         }

         // Mirrors serializeNBT: without the key the sentinel is restored, so
         // switchCooldownTicksLeft reports 0.
         this.lastVaultSwitchAt = compassDataTag.m_128425_("LastVaultSwitchAt", 4)
            ? compassDataTag.m_128454_("LastVaultSwitchAt")
            : Long.MIN_VALUE;
         this.progress.clear();
         CompoundTag progressTag = compassDataTag.m_128469_("Progress");
         for (VaultCompassMode mode : VaultCompassMode.values()) {
            if (progressTag.m_128441_(mode.name())) {
               this.progress.put(mode, progressTag.m_128451_(mode.name()));
            }
         }
      }
   }
}
