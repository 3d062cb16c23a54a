/*
 * Keeps per-player emblem state in world save data: the discovered emblems, the selected emblem,
 * an enabled flag and a colour index, each in its own UUID-keyed map. Every mutator goes through
 * markChanged, which calls the base-class hook and queues the player with DeferredPlayerSync. The
 * Synced contract is met by syncTo, which sends all four values for one player in a single
 * DiscoveredEmblemsMessage. load and the save method mirror one another under an "Emblems"
 * compound keyed by UUID string, and the static get methods fetch this data from the server's data
 * storage.
 */
package selnenor.vault.world.data;

import selnenor.vault.config.EmblemConfig;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.DiscoveredEmblemsMessage;
import selnenor.vault.unlock.UnlockAnnouncer;
import selnenor.vault.unlock.UnlockKind;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkDirection;

public class DiscoveredEmblemsData extends SavedData implements selnenor.vault.world.data.DeferredPlayerSync.Synced {
   protected static final String DATA_NAME = "the_vault_DiscoveredEmblems";
   /**
    * Sets are created lazily by discoverEmblem. load also creates one for every stored player,
    * even when its list is empty.
    */
   private final Map<UUID, Set<EmblemConfig>> discoveredEmblems = new HashMap<>();
   private final Map<UUID, EmblemConfig> selectedEmblems = new HashMap<>();
   private final Map<UUID, Boolean> emblemEnabled = new HashMap<>();
   private final Map<UUID, Integer> emblemColorIndex = new HashMap<>();

   private DiscoveredEmblemsData() {
   }

   private DiscoveredEmblemsData(CompoundTag tag) {
      this.load(tag);
   }

   /**
    * Returns true only the first time a player gets a given emblem. A repeat call returns false
    * and neither marks the data changed nor queues a sync.
    */
   public boolean discoverEmblem(UUID playerUUID, EmblemConfig emblem) {
      Set<EmblemConfig> playerSet = this.discoveredEmblems.computeIfAbsent(playerUUID, id -> new HashSet<>());
      if (!playerSet.contains(emblem)) {
         playerSet.add(emblem);
         this.markChanged(playerUUID);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The announcement depends on discoverEmblem's result, so finding an already known emblem
    * announces nothing.
    */
   public void discoverEmblemAndBroadcast(ServerPlayer player, EmblemConfig emblem) {
      boolean discovered = this.discoverEmblem(player.m_142081_(), emblem);
      if (discovered) {
         this.announceEmblemDiscovery(emblem, player);
      }
   }

   private void announceEmblemDiscovery(EmblemConfig emblem, ServerPlayer player) {
      UnlockAnnouncer.discovered(player, UnlockKind.EMBLEM, emblem.getDisplayComponent());
   }

   public boolean hasDiscoveredEmblem(UUID playerUUID, EmblemConfig emblem) {
      return this.discoveredEmblems.getOrDefault(playerUUID, Collections.emptySet()).contains(emblem);
   }

   /**
    * Returns a copy, so callers cannot change the stored set without going through markChanged.
    */
   public Set<EmblemConfig> getDiscoveredEmblems(UUID playerUUID) {
      return new HashSet<>(this.discoveredEmblems.getOrDefault(playerUUID, Collections.emptySet()));
   }

   @Nullable
   public EmblemConfig getSelectedEmblem(UUID playerUUID) {
      return this.selectedEmblems.get(playerUUID);
   }

   /**
    * A null emblem clears the selection. markChanged runs even when the value was already the
    * same.
    */
   public void setSelectedEmblem(UUID playerUUID, @Nullable EmblemConfig emblem) {
      if (emblem == null) {
         this.selectedEmblems.remove(playerUUID);
      } else {
         this.selectedEmblems.put(playerUUID, emblem);
      }
      this.markChanged(playerUUID);
   }

   public boolean isEmblemEnabled(UUID playerUUID) {
      return this.emblemEnabled.getOrDefault(playerUUID, false);
   }

   public void setEmblemEnabled(UUID playerUUID, boolean enabled) {
      this.emblemEnabled.put(playerUUID, enabled);
      this.markChanged(playerUUID);
   }

   /**
    * Returns -1 for a player with no stored index.
    */
   public int getEmblemColorIndex(UUID playerUUID) {
      return this.emblemColorIndex.getOrDefault(playerUUID, -1);
   }

   public void setEmblemColorIndex(UUID playerUUID, int colorIndex) {
      this.emblemColorIndex.put(playerUUID, colorIndex);
      this.markChanged(playerUUID);
   }

   /**
    * Only queues a save and sync if at least one map held the player. For example, a player with
    * only colour index 2 loses it and is re-synced, while an unknown UUID does nothing.
    */
   public void reset(UUID playerUUID) {
      boolean changed = false;
      if (this.discoveredEmblems.remove(playerUUID) != null) changed = true;
      if (this.selectedEmblems.remove(playerUUID) != null) changed = true;
      if (this.emblemEnabled.remove(playerUUID) != null) changed = true;
      if (this.emblemColorIndex.remove(playerUUID) != null) changed = true;
      if (changed) this.markChanged(playerUUID);
   }

   private void markChanged(UUID playerUUID) {
      this.m_77762_();
      selnenor.vault.world.data.DeferredPlayerSync.queue(this, playerUUID);
   }

   @Override
   public void syncTo(ServerPlayer player) {
      // Reads through the getters, so missing fields are sent as their defaults: an empty set,
      // null, false and -1.
      UUID uuid = player.m_142081_();
      Set<EmblemConfig> emblems = this.getDiscoveredEmblems(uuid);
      EmblemConfig selected = this.getSelectedEmblem(uuid);
      boolean enabled = this.isEmblemEnabled(uuid);
      int colorIdx = this.getEmblemColorIndex(uuid);
      ModNetwork.CHANNEL
         .sendTo(new DiscoveredEmblemsMessage(emblems, selected, enabled, colorIdx), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
   }

   public void load(CompoundTag compound) {
      // Clearing first makes load replace the current state rather than merge into it.
      this.discoveredEmblems.clear();
      this.selectedEmblems.clear();
      this.emblemEnabled.clear();
      this.emblemColorIndex.clear();
      CompoundTag emblemsTag = compound.m_128469_("Emblems");

      for (String uuidKey : emblemsTag.m_128431_()) {
         // Every key must be a valid UUID string, since UUID.fromString throws on a malformed one.
         UUID uuid = UUID.fromString(uuidKey);
         CompoundTag playerTag = emblemsTag.m_128469_(uuidKey);
         Set<EmblemConfig> emblems = new HashSet<>();
         // Type 3 selects int tags, matching the IntTag ordinals the save method writes.
         ListTag emblemsList = playerTag.m_128437_("Discovered", 3);

         for (int i = 0; i < emblemsList.size(); i++) {
            EmblemConfig emblem = EmblemConfig.fromOrdinal(emblemsList.m_128763_(i));
            // Ordinals that fromOrdinal does not resolve are dropped silently.
            if (emblem != null) {
               emblems.add(emblem);
            }
         }

         this.discoveredEmblems.put(uuid, emblems);
         // Selected, Enabled and ColorIndex are restored only when present, so absent keys fall
         // back to the getter defaults.
         if (playerTag.m_128441_("Selected")) {
            EmblemConfig selected = EmblemConfig.fromOrdinal(playerTag.m_128451_("Selected"));
            if (selected != null) {
               this.selectedEmblems.put(uuid, selected);
            }
         }

         if (playerTag.m_128441_("Enabled")) {
            this.emblemEnabled.put(uuid, playerTag.m_128471_("Enabled"));
         }

         if (playerTag.m_128441_("ColorIndex")) {
            this.emblemColorIndex.put(uuid, playerTag.m_128451_("ColorIndex"));
         }
      }
   }

   @Override
   @Nonnull
   public CompoundTag m_7176_(@Nonnull CompoundTag compound) {
      CompoundTag emblemsTag = new CompoundTag();
      // The union of all four key sets ensures a player with only a setting is still saved. For
      // example, a player with only colour index 4 gets an empty Discovered list plus ColorIndex
      // 4, and load then turns this into an empty discovered set.
      Set<UUID> allPlayers = new HashSet<>();
      allPlayers.addAll(this.discoveredEmblems.keySet());
      allPlayers.addAll(this.selectedEmblems.keySet());
      allPlayers.addAll(this.emblemEnabled.keySet());
      allPlayers.addAll(this.emblemColorIndex.keySet());

      for (UUID uuid : allPlayers) {
         CompoundTag playerTag = new CompoundTag();
         Set<EmblemConfig> emblems = this.discoveredEmblems.getOrDefault(uuid, Collections.emptySet());
         ListTag emblemsList = new ListTag();
         emblems.forEach(emblem -> emblemsList.add(IntTag.m_128679_(emblem.ordinal())));
         playerTag.m_128365_("Discovered", emblemsList);
         EmblemConfig selected = this.selectedEmblems.get(uuid);
         if (selected != null) {
            playerTag.m_128405_("Selected", selected.ordinal());
         }

         Boolean enabled = this.emblemEnabled.get(uuid);
         if (enabled != null) {
            playerTag.m_128379_("Enabled", enabled);
         }

         Integer colorIdx = this.emblemColorIndex.get(uuid);
         if (colorIdx != null) {
            playerTag.m_128405_("ColorIndex", colorIdx);
         }

         emblemsTag.m_128365_(uuid.toString(), playerTag);
      }

      compound.m_128365_("Emblems", emblemsTag);
      return compound;
   }

   public static DiscoveredEmblemsData get(ServerLevel level) {
      return get(level.m_142572_());
   }

   public static DiscoveredEmblemsData get(MinecraftServer server) {
      // The same constructor references either rebuild the data from a stored tag or create it
      // empty. The literal name equals DATA_NAME.
      return server.m_129783_()
         .m_8895_()
         .m_164861_(DiscoveredEmblemsData::new, DiscoveredEmblemsData::new, "the_vault_DiscoveredEmblems");
   }
}
