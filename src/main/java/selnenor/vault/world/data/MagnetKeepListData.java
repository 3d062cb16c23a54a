/*
 * Stores one player's magnet pickup mode and the set of item ids the magnet keeps, each player in
 * a separate data file named DATA_PREFIX plus the UUID. get caches instances in LOADED, so
 * repeated calls return the same object until forgetLoaded or forgetAllLoaded drops it. A player's
 * first file is seeded through createFromLegacyList, which reads the old shared list file without
 * writing it. add, addAll, remove, clear and setMode change the data, and m_7176_ and load convert
 * it to and from a tag holding a version, the kept ids and the optional mode name.
 */
package selnenor.vault.world.data;

import selnenor.vault.item.MagnetItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side keep list of a single player for the magnet, one file per player. Holds the
 * magnet's pickup mode (see {@link selnenor.vault.item.MagnetItem.PickupState}) plus the
 * item ids the magnet keeps rather than discards.
 */
public class MagnetKeepListData extends BackedUpSavedData {

    /**
     * Enforced by add, and therefore by addAll and the legacy import, and also by load.
     */
    public static final int MAX_KEPT_ITEMS = 256;

    private static final String DATA_PREFIX = "the_vault_magnet_keep_";
    // The old void stone blacklist is migrated into each player's first data file.
    private static final String LEGACY_DATA_NAME = "the_vault_VaultVoidStoneBlacklistData";
    private static final String LEGACY_LIST_KEY = "Blacklist";
    private static final String VERSION_KEY = "version";
    private static final String KEPT_KEY = "kept";
    private static final String MODE_KEY = "mode";
    private static final int DATA_VERSION = 1;

    // Cached instances, keyed by player.
    private static final Map<UUID, MagnetKeepListData> LOADED = new ConcurrentHashMap<>();

    /**
     * Loads (or creates) the list of the given player, importing the old void stone
     * blacklist into the new data file on first creation.
     */
    public static MagnetKeepListData get(MinecraftServer server, UUID player) {
        MagnetKeepListData loaded = LOADED.get(player);

        if (loaded != null) {
            return loaded;
        }

        // The key is the prefix plus the UUID's text, so each player gets their own file.
        MagnetKeepListData data = getOrLoad(
                server,
                MagnetKeepListData::load,
                () -> createFromLegacyList(server, player),
                DATA_PREFIX + player
        );
        LOADED.put(player, data);
        return data;
    }

    /**
     * The pickup state this player switched their magnet to, for places without the data at
     * hand. Empty while the player's data is not loaded or the mode was never switched.
     */
    public static Optional<MagnetItem.PickupState> loadedMode(UUID player) {
        MagnetKeepListData loaded = LOADED.get(player);
        return loaded == null ? Optional.empty() : loaded.mode();
    }

    /** Drops the cached instance of the player, so the next access loads the data again. */
    public static void forgetLoaded(UUID player) {
        LOADED.remove(player);
    }

    /** Drops all cached instances. */
    public static void forgetAllLoaded() {
        LOADED.clear();
    }

    private static MagnetKeepListData createFromLegacyList(MinecraftServer server, UUID player) {
        MagnetKeepListData data = new MagnetKeepListData();

        // Only read here, never marked dirty. The void stone blacklist still lives under
        // LEGACY_DATA_NAME, so its lists are read from its saved form, not a second instance of
        // that name (which gave a ClassCastException once the blacklist was loaded).
        LegacyVoidCrucibleLists legacyLists = LegacyVoidCrucibleLists.load(
                VoidStoneBlacklistData.get(server.m_129783_()).m_7176_(new CompoundTag()));

        if (legacyLists != null) {
            // Going through add skips unregistered items and duplicates, and stops at
            // MAX_KEPT_ITEMS; the individual results are discarded.
            legacyLists.keptItemIdsOf(player).forEach(data::add);
        }

        // Runs whether or not legacy lists were found.
        data.m_77762_();
        return data;
    }

    @Nullable
    private volatile MagnetItem.PickupState mode; // null until the player switches the magnet for the first time
    /**
     * Insertion order is kept, so the saved list and the keptItemIds view list items in the order
     * they were added.
     */
    private final Set<ResourceLocation> keptItemIds = new LinkedHashSet<>();

    /** The magnet mode this player set (empty when never switched yet). */
    public Optional<MagnetItem.PickupState> mode() {
        return Optional.ofNullable(this.mode);
    }

    public void setMode(MagnetItem.PickupState mode) {
        this.mode = mode;
        this.m_77762_();
    }

    public Set<ResourceLocation> keptItemIds() {
        // A read-only view over the live set, so it reflects later adds and removes.
        return Collections.unmodifiableSet(this.keptItemIds);
    }

    public boolean keeps(Item item) {
        return this.keptItemIds.contains(item.getRegistryName());
    }

    /**
     * Checks run in this order, so a duplicate on a full list reports ALREADY_KEPT, not FULL, and
     * an unknown id is reported before either.
     */
    public AddResult add(ResourceLocation itemId) {
        if (!isRealItem(itemId)) {
            return AddResult.NOT_AN_ITEM;
        }

        if (this.keptItemIds.contains(itemId)) {
            return AddResult.ALREADY_KEPT;
        }

        if (this.keptItemIds.size() >= MAX_KEPT_ITEMS) {
            return AddResult.FULL;
        }

        this.keptItemIds.add(itemId);
        this.m_77762_();
        return AddResult.ADDED;
    }

    public boolean remove(ResourceLocation itemId) {
        boolean removed = this.keptItemIds.remove(itemId);

        if (removed) {
            this.m_77762_();
        }

        return removed;
    }

    public void clear() {
        // Skipped on an empty set, so clearing an empty list changes nothing.
        if (!this.keptItemIds.isEmpty()) {
            this.keptItemIds.clear();
            this.m_77762_();
        }
    }

    public ImportReport addAll(List<String> itemIdTexts) {
        int added = 0;
        int alreadyKept = 0;
        int notInThisPack = 0;
        int overTheLimit = 0;

        for (String itemIdText : itemIdTexts) {
            ResourceLocation itemId = ResourceLocation.m_135820_(itemIdText);
            // Text that parses to no id counts as NOT_AN_ITEM. Example: "a:b" already kept, "a:c"
            // unregistered and "a:d" new give the report (1, 1, 1, 0).
            AddResult result = itemId == null ? AddResult.NOT_AN_ITEM : this.add(itemId);

            switch (result) {
                case ADDED -> added++;
                case ALREADY_KEPT -> alreadyKept++;
                case NOT_AN_ITEM -> notInThisPack++;
                case FULL -> overTheLimit++;
            }
        }

        return new ImportReport(added, alreadyKept, notInThisPack, overTheLimit);
    }

    public static boolean isRealItem(@Nullable ResourceLocation itemId) {
        // The id must be in the registry and its item must not be Items.f_41852_.
        if (itemId != null && ForgeRegistries.ITEMS.containsKey(itemId)) {
            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            return item != null && item != Items.f_41852_;
        }

        return false;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        // The version is written, but load never reads it.
        nbt.m_128405_(VERSION_KEY, DATA_VERSION);

        ListTag kept = new ListTag();
        this.keptItemIds.forEach(itemId -> kept.add(StringTag.m_129297_(itemId.toString())));
        nbt.m_128365_(KEPT_KEY, kept);

        // Reads the volatile field once, so the null check and the write use the same value.
        MagnetItem.PickupState mode = this.mode;
        if (mode != null) {
            nbt.m_128359_(MODE_KEY, mode.name());
        }

        return nbt;
    }

    private static MagnetKeepListData load(CompoundTag nbt) {
        MagnetKeepListData data = new MagnetKeepListData();

        ListTag kept = nbt.m_128437_(KEPT_KEY, Tag.TAG_STRING);

        // Ids are not checked with isRealItem here, so ids of items no longer registered stay
        // kept; entries past MAX_KEPT_ITEMS are dropped.
        for (int i = 0; i < kept.size() && data.keptItemIds.size() < MAX_KEPT_ITEMS; i++) {
            ResourceLocation itemId = ResourceLocation.m_135820_(kept.m_128778_(i));

            if (itemId != null) {
                data.keptItemIds.add(itemId);
            }
        }

        String modeName = nbt.m_128461_(MODE_KEY);
        // Matched by enum constant name; a missing or unknown name leaves mode null, so mode()
        // returns empty.
        data.mode = Arrays.stream(MagnetItem.PickupState.values())
                .filter(state -> state.name().equals(modeName))
                .findFirst()
                .orElse(null);

        return data;
    }

    /** Result of adding one item id to the keep list. */
    public enum AddResult {
        ADDED,
        ALREADY_KEPT,
        NOT_AN_ITEM,
        FULL
    }

    /** Outcome of an {@link #addAll} import, for a summary message. */
    public record ImportReport(int added, int alreadyKept, int notInThisPack, int overTheLimit) {
    }

    /** Read-only view of the old void stone blacklist data, keyed by player id. */
    private static final class LegacyVoidCrucibleLists extends SavedData {

        /**
         * The whole legacy tag, read per player on demand.
         */
        private final CompoundTag lists;

        private LegacyVoidCrucibleLists(CompoundTag lists) {
            this.lists = lists;
        }

        private static LegacyVoidCrucibleLists load(CompoundTag nbt) {
            return new LegacyVoidCrucibleLists(nbt.m_6426_());
        }

        private List<ResourceLocation> keptItemIdsOf(UUID player) {
            List<ResourceLocation> itemIds = new ArrayList<>();
            // Each player's list sits in a compound keyed by the UUID's text, under the
            // "Blacklist" key.
            ListTag list = this.lists.m_128469_(player.toString()).m_128437_(LEGACY_LIST_KEY, Tag.TAG_STRING);

            for (int i = 0; i < list.size(); i++) {
                ResourceLocation itemId = ResourceLocation.m_135820_(list.m_128778_(i));

                if (itemId != null) {
                    itemIds.add(itemId);
                }
            }

            return itemIds;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag nbt) {
            // Writes the legacy lists back exactly as they were loaded.
            return nbt.m_128391_(this.lists);
        }
    }
}
