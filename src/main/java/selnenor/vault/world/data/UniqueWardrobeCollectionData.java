package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.UniqueWardrobeSyncMessage;
import selnenor.vault.util.nbt.NBTHelper;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkDirection;

/**
 * Server-side persistent storage for unique item collection data.
 * Tracks which unique items each player has collected and their display preferences.
 */
public class UniqueWardrobeCollectionData extends SavedData {
   protected static final String DATA_NAME = "the_vault_UniqueWardrobeCollection";

   // Player UUID -> Set of collected unique keys
   private final Map<UUID, Set<ResourceLocation>> collectedUniques = new HashMap<>();

   // Player UUID -> Map of EquipmentSlot -> Selected unique key for display
   private final Map<UUID, Map<EquipmentSlot, ResourceLocation>> displayedUniques = new HashMap<>();

   // Player UUID -> Selected skin name for display
   private final Map<UUID, String> displaySkinNames = new HashMap<>();

   private UniqueWardrobeCollectionData() {
   }

   /**
    * Loads the tag into a fresh instance. This constructor is the loader passed to the storage
    * lookup in get(MinecraftServer).
    */
   private UniqueWardrobeCollectionData(CompoundTag tag) {
      this.load(tag);
   }

   // ==================== Collection Management ====================

   /**
    * Adds a unique to the player's collection.
    * Returns true if this is a new unique for the player.
    */
   public boolean collectUnique(UUID playerId, ResourceLocation uniqueKey) {
      // HashSet.add returns false for a duplicate. A repeat collect therefore returns false and
      // leaves the data unflagged.
      Set<ResourceLocation> collected = this.collectedUniques.computeIfAbsent(playerId, k -> new HashSet<>());
      if (collected.add(uniqueKey)) {
         this.m_77762_();
         return true;
      }
      return false;
   }

   /**
    * Checks if the player has collected a specific unique.
    */
   public boolean hasCollected(UUID playerId, ResourceLocation uniqueKey) {
      return this.collectedUniques.getOrDefault(playerId, Collections.emptySet()).contains(uniqueKey);
   }

   /**
    * Gets all unique keys the player has collected.
    */
   public Set<ResourceLocation> getCollectedUniques(UUID playerId) {
      // Unknown players get an immutable empty set. Known players get the live stored set, so
      // additions made through it skip the call in collectUnique.
      return this.collectedUniques.getOrDefault(playerId, Collections.emptySet());
   }

   /**
    * Gets the count of unique items the player has collected.
    */
   public int getCollectionCount(UUID playerId) {
      return this.collectedUniques.getOrDefault(playerId, Collections.emptySet()).size();
   }

   /**
    * Gets the total number of collectible unique items available.
    */
   public int getTotalCollectibleCount() {
      // The total is the size of the "collection" pool in the unique gear config. It is 0 when
      // that pool is absent.
      Map<ResourceLocation, WeightedList<ResourceLocation>> pools = ModConfigs.UNIQUE_GEAR.getPools();
      WeightedList<ResourceLocation> collectionPool = pools.get(VaultMod.id("collection"));
      return collectionPool != null ? collectionPool.size() : 0;
   }

   // ==================== Display Management ====================

   /**
    * Sets which unique is displayed for a specific equipment slot.
    */
   public void setDisplayedUnique(UUID playerId, EquipmentSlot slot, ResourceLocation uniqueKey) {
      // EnumMap keeps slots in declaration order and rejects a null slot.
      this.displayedUniques.computeIfAbsent(playerId, k -> new EnumMap<>(EquipmentSlot.class))
              .put(slot, uniqueKey);
      this.m_77762_();
   }

   /**
    * Clears the displayed unique for a slot.
    */
   public void clearDisplayedUnique(UUID playerId, EquipmentSlot slot) {
      // For a player with no display map, nothing is removed or flagged. Removing a slot that is
      // not set still flags the data.
      Map<EquipmentSlot, ResourceLocation> displayed = this.displayedUniques.get(playerId);
      if (displayed != null) {
         displayed.remove(slot);
         this.m_77762_();
      }
   }

   /**
    * Gets all displayed uniques for a player.
    */
   public Map<EquipmentSlot, ResourceLocation> getDisplayedUniques(UUID playerId) {
      // Unknown players get an immutable empty map.
      return this.displayedUniques.getOrDefault(playerId, Collections.emptyMap());
   }

   /**
    * Sets the skin name used for unique item display.
    */
   public void setDisplaySkinName(UUID playerId, String skinName) {
      this.displaySkinNames.put(playerId, skinName);
      this.m_77762_();
   }

   /**
    * Gets the skin name used for unique item display.
    */
   public String getDisplaySkinName(UUID playerId) {
      // Players without a saved skin name get an empty string, never null.
      return this.displaySkinNames.getOrDefault(playerId, "");
   }

   // ==================== Sync Methods ====================

   /**
    * Syncs collection data to a player.
    */
   public void syncTo(ServerPlayer player) {
      UUID playerId = player.m_142081_();
      UniqueWardrobeSyncMessage message = new UniqueWardrobeSyncMessage(
              this.getCollectedUniques(playerId),
              this.getDisplayedUniques(playerId),
              this.getDisplaySkinName(playerId)
      );
      ModNetwork.sendTo(message, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
   }

   /**
    * Syncs another player's collection data to a viewer.
    */
   public void syncToForViewer(ServerPlayer viewer, UUID ownerId) {
      // Sends the same payload as syncTo, built from the owner's data. Only the receiver differs.
      UniqueWardrobeSyncMessage message = new UniqueWardrobeSyncMessage(
              this.getCollectedUniques(ownerId),
              this.getDisplayedUniques(ownerId),
              this.getDisplaySkinName(ownerId)
      );
      ModNetwork.sendTo(message, viewer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
   }

   // ==================== NBT Serialization ====================

   public void load(CompoundTag tag) {
      // All three maps are cleared first, so load replaces state instead of merging into it.
      this.collectedUniques.clear();
      this.displayedUniques.clear();
      this.displaySkinNames.clear();

      // Load collections
      ListTag playerEntries = tag.m_128437_("collected", 10);
      for (int i = 0; i < playerEntries.size(); i++) {
         CompoundTag playerTag = playerEntries.m_128728_(i);
         UUID playerId = playerTag.m_128342_("player");
         Set<ResourceLocation> uniques = NBTHelper.readSet(
                 playerTag, "uniques", StringTag.class, t -> new ResourceLocation(t.m_7916_())
         );
         this.collectedUniques.put(playerId, uniques);
      }

      // Load displayed
      ListTag displayEntries = tag.m_128437_("displayed", 10);
      for (int i = 0; i < displayEntries.size(); i++) {
         CompoundTag playerTag = displayEntries.m_128728_(i);
         UUID playerId = playerTag.m_128342_("player");
         Map<EquipmentSlot, ResourceLocation> displayed = new EnumMap<>(EquipmentSlot.class);
         CompoundTag slotsTag = playerTag.m_128469_("slots");
         for (String slotName : slotsTag.m_128431_()) {
            // Only IllegalArgumentException is caught. Such a slot is skipped and the player's
            // other slots still load.
            try {
               EquipmentSlot slot = EquipmentSlot.m_20747_(slotName);
               ResourceLocation uniqueKey = new ResourceLocation(slotsTag.m_128461_(slotName));
               displayed.put(slot, uniqueKey);
            } catch (IllegalArgumentException ignored) {
            }
         }
         // A player whose slots all fail still gets an empty map entry.
         this.displayedUniques.put(playerId, displayed);
      }

      // Load skins
      ListTag skinEntries = tag.m_128437_("skins", 10);
      for (int i = 0; i < skinEntries.size(); i++) {
         CompoundTag skinTag = skinEntries.m_128728_(i);
         UUID playerId = skinTag.m_128342_("player");
         String skinName = skinTag.m_128461_("skinName");
         this.displaySkinNames.put(playerId, skinName);
      }
   }

   @Override
   @Nonnull
   public CompoundTag m_7176_(@Nonnull CompoundTag tag) {
      // Save collections
      ListTag playerEntries = new ListTag();
      // One compound per player, holding "player" and a "uniques" string list. Load reads back
      // exactly these keys.
      this.collectedUniques.forEach((playerId, uniques) -> {
         CompoundTag playerTag = new CompoundTag();
         playerTag.m_128362_("player", playerId);
         NBTHelper.writeCollection(playerTag, "uniques", uniques, StringTag.class,
                 key -> StringTag.m_129297_(key.toString()));
         playerEntries.add(playerTag);
      });
      tag.m_128365_("collected", playerEntries);

      // Save displayed
      ListTag displayEntries = new ListTag();
      this.displayedUniques.forEach((playerId, displayed) -> {
         CompoundTag playerTag = new CompoundTag();
         playerTag.m_128362_("player", playerId);
         CompoundTag slotsTag = new CompoundTag();
         // The slot name written here must be one the parser used by load accepts. Otherwise that
         // slot is dropped on the next load.
         displayed.forEach((slot, uniqueKey) -> slotsTag.m_128359_(slot.m_20751_(), uniqueKey.toString()));
         playerTag.m_128365_("slots", slotsTag);
         displayEntries.add(playerTag);
      });
      tag.m_128365_("displayed", displayEntries);

      // Save skins
      ListTag skinEntries = new ListTag();
      // Skins are saved apart from collections, so a player can keep a skin name with no collected
      // uniques.
      this.displaySkinNames.forEach((playerId, skinName) -> {
         CompoundTag skinTag = new CompoundTag();
         skinTag.m_128362_("player", playerId);
         skinTag.m_128359_("skinName", skinName);
         skinEntries.add(skinTag);
      });
      tag.m_128365_("skins", skinEntries);

      return tag;
   }

   // ==================== Data Access ====================

   public static UniqueWardrobeCollectionData get(ServerLevel world) {
      // Goes through the server, so every level resolves to the same shared instance.
      return get(world.m_142572_());
   }

   public static UniqueWardrobeCollectionData get(MinecraftServer server) {
      return server.m_129783_()
              .m_8895_()
              .m_164861_(UniqueWardrobeCollectionData::new, UniqueWardrobeCollectionData::new, DATA_NAME);
   }
}
