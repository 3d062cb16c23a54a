/*
 * Keeps each player's trail state in server-wide saved data: which trail ids they have discovered,
 * the selected trail id, a colour palette index and an enabled flag. Every mutation goes through
 * markChanged, which flags the data for saving and queues a deferred sync; that sync later calls
 * syncTo, which sends the player's full state to their client in one message. load accepts both
 * the current string-id layout and a legacy integer layout, converting legacy values through
 * TrailsConfig.legacyTrailId, while save writes only the current layout, so old data is upgraded
 * on the next save. Callers obtain the shared instance through get.
 */
package selnenor.vault.world.data;

import selnenor.vault.config.customisation.TrailsConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.DiscoveredTrailsMessage;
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

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkDirection;

public class DiscoveredTrailsData extends SavedData implements DeferredPlayerSync.Synced
{

    /**
     * Name under which get looks this data up in the overworld's data storage; data saved under a
     * different name would not be found.
     */
    protected static final String DATA_NAME = "the_vault_DiscoveredTrails";

    /**
     * The two legacy keys are read by load but never written by save.
     */
    private static final String TRAIL_IDS_KEY = "TrailIds";
    private static final String LEGACY_TYPES_KEY = "Types";
    private static final String SELECTED_TRAIL_ID_KEY = "TrailId";
    private static final String LEGACY_SELECTED_KEY = "TrailType";

    // Store as Map<PlayerUUID, Set<TrailId>> - stores which trail ids each player has discovered
    private final Map<UUID, Set<String>> discoveredTrails = new HashMap<>();
    // Store as Map<PlayerUUID, TrailId> - stores the selected trail id for each player (null if none)
    private final Map<UUID, String> selectedTrails = new HashMap<>();
    // Store as Map<PlayerUUID, Integer> - stores the trail color palette index for each player
    private final Map<UUID, Integer> selectedTrailColorIndex = new HashMap<>();
    // Store as Map<PlayerUUID, Boolean> - stores whether trail is enabled (visible)
    private final Map<UUID, Boolean> trailEnabled = new HashMap<>();

    /**
     * Used by get to create empty data when nothing has been saved yet.
     */
    private DiscoveredTrailsData()
    {
    }

    private DiscoveredTrailsData(CompoundTag tag)
    {
        this.load(tag);
    }

    /**
     * Returns true only when the id is new for this player; a duplicate returns false without
     * marking changed, so no save or sync is queued for it.
     */
    public boolean discoverTrail(UUID playerUUID, String trailId)
    {
        Set<String> playerSet = this.discoveredTrails.computeIfAbsent(playerUUID, key -> new HashSet<>());
        if (!playerSet.contains(trailId))
        {
            playerSet.add(trailId);
            this.markChanged(playerUUID);
            return true;
        }
        return false;
    }

    public void discoverTrailAndBroadcast(ServerPlayer player, String trailId)
    {
        // The announcement depends on the return value, so rediscovering a known trail broadcasts
        // nothing.
        boolean discovered = this.discoverTrail(player.m_142081_(), trailId);
        if (discovered)
        {
            this.announceTrailDiscovery(trailId, player);
        }
    }

    private void announceTrailDiscovery(String trailId, ServerPlayer player)
    {
        MutableComponent trailName = new TextComponent(ModConfigs.TRAILS.getDisplayName(trailId))
                .m_130940_(ChatFormatting.GOLD);

        // The empty root sets white, which the appended parts inherit unless they carry their own
        // colour, as the gold trail name does.
        MutableComponent announcement = new TextComponent("")
                .m_130940_(ChatFormatting.WHITE)
                .m_7220_(UnlockAnnouncer.playerNameOf(player))
                .m_130946_(" has discovered the ")
                .m_7220_(trailName.m_6881_())
                .m_130946_(" trail type.");
        UnlockAnnouncer.unlocked(player, UnlockKind.TRAIL, trailName, announcement);
    }

    public boolean hasDiscoveredTrail(UUID playerUUID, String trailId)
    {
        // An unknown player yields false without creating an entry in the map.
        return this.discoveredTrails.getOrDefault(playerUUID, Collections.emptySet()).contains(trailId);
    }

    public Set<String> getDiscoveredTrails(UUID playerUUID)
    {
        // Returns a new set, so callers can change it without altering stored data or bypassing
        // markChanged.
        return new HashSet<>(this.discoveredTrails.getOrDefault(playerUUID, Collections.emptySet()));
    }

    @Nullable
    public String getSelectedTrail(UUID playerUUID)
    {
        return this.selectedTrails.get(playerUUID);
    }

    public int getSelectedTrailColorIndex(UUID playerUUID)
    {
        // -1 means no palette index is stored for this player.
        return this.selectedTrailColorIndex.getOrDefault(playerUUID, -1);
    }

    public boolean isTrailEnabled(UUID playerUUID)
    {
        return this.trailEnabled.getOrDefault(playerUUID, false);
    }

    /**
     * A null trailId clears the selection and colour and forces the flag to false, ignoring
     * colorIndex and enabled; the explicit false entry means save still writes a "Selected" entry
     * for this player. The data is marked changed even when the values did not differ.
     */
    public void setSelectedTrail(UUID playerUUID, @Nullable String trailId, int colorIndex, boolean enabled)
    {
        if (trailId == null)
        {
            this.selectedTrails.remove(playerUUID);
            this.selectedTrailColorIndex.remove(playerUUID);
            this.trailEnabled.put(playerUUID, false);
        }
        else
        {
            this.selectedTrails.put(playerUUID, trailId);
            this.selectedTrailColorIndex.put(playerUUID, colorIndex);
            this.trailEnabled.put(playerUUID, enabled);
        }

        this.markChanged(playerUUID);
    }

    /**
     * Removes all four entries, but marks changed only if at least one existed, so resetting an
     * unknown player queues no save or sync.
     */
    public void reset(UUID playerUUID)
    {
        boolean changed = false;

        if (this.discoveredTrails.remove(playerUUID) != null)
        {
            changed = true;
        }

        if (this.selectedTrails.remove(playerUUID) != null)
        {
            changed = true;
        }

        if (this.selectedTrailColorIndex.remove(playerUUID) != null)
        {
            changed = true;
        }

        if (this.trailEnabled.remove(playerUUID) != null)
        {
            changed = true;
        }

        if (changed)
        {
            this.markChanged(playerUUID);
        }
    }

    private void markChanged(UUID playerUUID)
    {
        // Marks the data for saving before queueing the sync; DeferredPlayerSync decides when
        // syncTo actually runs.
        this.m_77762_();
        DeferredPlayerSync.queue(this, playerUUID);
    }

    @Override
    public void syncTo(ServerPlayer player)
    {
        UUID uuid = player.m_142081_();
        // Missing state is sent with the getters' defaults: an empty set, a null selection, colour
        // index -1 and enabled false.
        Set<String> trails = this.getDiscoveredTrails(uuid);
        String selectedTrail = this.getSelectedTrail(uuid);
        int selectedColorIdx = this.getSelectedTrailColorIndex(uuid);
        boolean enabled = this.isTrailEnabled(uuid);
        ModNetwork.CHANNEL.sendTo(
                new DiscoveredTrailsMessage(trails, selectedTrail, selectedColorIdx, enabled),
                player.f_8906_.f_9742_,
                NetworkDirection.PLAY_TO_CLIENT
        );
    }

    public void load(CompoundTag compound)
    {
        // Clearing first makes a reload replace the current state rather than merge into it.
        this.discoveredTrails.clear();
        this.selectedTrails.clear();
        this.selectedTrailColorIndex.clear();
        this.trailEnabled.clear();

        // Load discovered trails: Map<UUID, Set<String>>
        CompoundTag trailsTag = compound.m_128469_("Trails");
        for (String uuidKey : trailsTag.m_128431_())
        {
            // A key that is not a valid UUID makes UUID.fromString throw, which aborts the whole
            // load.
            UUID uuid = UUID.fromString(uuidKey);
            CompoundTag playerTag = trailsTag.m_128469_(uuidKey);
            Set<String> types = new HashSet<>();

            // With neither key present the legacy branch reads an empty list, so the player is
            // still stored, with an empty set.
            if (playerTag.m_128441_(TRAIL_IDS_KEY))
            {
                ListTag idList = playerTag.m_128437_(TRAIL_IDS_KEY, 8);
                for (int i = 0; i < idList.size(); i++)
                {
                    types.add(idList.m_128778_(i));
                }
            }
            else
            {
                // Legacy data holds integer trail types; each one is mapped to a string id, e.g. a
                // stored 2 becomes legacyTrailId(2).
                ListTag legacyList = playerTag.m_128437_(LEGACY_TYPES_KEY, 3);
                for (int i = 0; i < legacyList.size(); i++)
                {
                    types.add(TrailsConfig.legacyTrailId(legacyList.m_128763_(i)));
                }
            }

            this.discoveredTrails.put(uuid, types);
        }

        // Load selected trails and colors
        CompoundTag selectedTag = compound.m_128469_("Selected");
        for (String uuidKey : selectedTag.m_128431_())
        {
            UUID uuid = UUID.fromString(uuidKey);
            CompoundTag playerTag = selectedTag.m_128469_(uuidKey);

            if (playerTag.m_128441_(SELECTED_TRAIL_ID_KEY))
            {
                this.selectedTrails.put(uuid, playerTag.m_128461_(SELECTED_TRAIL_ID_KEY));
            }
            else if (playerTag.m_128441_(LEGACY_SELECTED_KEY))
            {
                // The current TrailId key takes precedence; the legacy integer is used only when
                // it is absent.
                this.selectedTrails.put(uuid, TrailsConfig.legacyTrailId(playerTag.m_128451_(LEGACY_SELECTED_KEY)));
            }

            if (playerTag.m_128441_("ColorIndex"))
            {
                this.selectedTrailColorIndex.put(uuid, playerTag.m_128451_("ColorIndex"));
            }
            else if (playerTag.m_128441_("Color"))
            {
                this.selectedTrailColorIndex.put(uuid, -1);
            }

            // A missing "Enabled" key reads as false.
            this.trailEnabled.put(uuid, playerTag.m_128471_("Enabled"));
        }
    }

    @Override
    public @Nonnull CompoundTag m_7176_(@Nonnull CompoundTag compound)
    {
        // Save discovered trails: Map<UUID, Set<String>>
        CompoundTag trailsTag = new CompoundTag();
        this.discoveredTrails.forEach((playerId, types) -> {
            CompoundTag trailsPlayerTag = new CompoundTag();
            ListTag idList = new ListTag();
            // The set is written as a list of strings under TrailIds, the layout load checks for
            // first.
            types.forEach(type -> idList.add(StringTag.m_129297_(type)));
            trailsPlayerTag.m_128365_(TRAIL_IDS_KEY, idList);
            trailsTag.m_128365_(playerId.toString(), trailsPlayerTag);
        });
        compound.m_128365_("Trails", trailsTag);

        // Save selected trails and colors
        CompoundTag selectedTag = new CompoundTag();
        // Gather all players with any state
        Set<UUID> allPlayers = new HashSet<>();
        // The union ensures a player who has only a colour index or an enabled flag, such as after
        // setSelectedTrail with null, is still saved.
        allPlayers.addAll(this.selectedTrails.keySet());
        allPlayers.addAll(this.selectedTrailColorIndex.keySet());
        allPlayers.addAll(this.trailEnabled.keySet());

        for (UUID uuid : allPlayers)
        {
            CompoundTag playerTag = new CompoundTag();
            String selected = this.selectedTrails.get(uuid);
            if (selected != null)
            {
                playerTag.m_128359_(SELECTED_TRAIL_ID_KEY, selected);
            }
            // A missing index is written as -1, which load reads back as -1, so the round trip is
            // unchanged.
            playerTag.m_128405_("ColorIndex", this.selectedTrailColorIndex.getOrDefault(uuid, -1));
            playerTag.m_128379_("Enabled", this.trailEnabled.getOrDefault(uuid, false));
            selectedTag.m_128365_(uuid.toString(), playerTag);
        }
        compound.m_128365_("Selected", selectedTag);

        return compound;
    }

    public static DiscoveredTrailsData get(ServerLevel world)
    {
        // Any level resolves to the same server-wide instance.
        return get(world.m_142572_());
    }

    public static DiscoveredTrailsData get(MinecraftServer srv)
    {
        // The data lives in the overworld's storage; the first call loads it from disk or creates
        // it empty, and later calls return the same cached object.
        return srv.m_129783_().m_8895_()
                .m_164861_(DiscoveredTrailsData::new, DiscoveredTrailsData::new, DATA_NAME);
    }

}
