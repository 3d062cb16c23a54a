package selnenor.vault.world.data;

import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.DiscoveredTitlesMessage;
import selnenor.vault.unlock.UnlockAnnouncer;
import selnenor.vault.unlock.UnlockKind;
import selnenor.vault.util.DyeColor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.NetworkDirection;

/**
 * Per-player title state kept as world saved data under DATA_NAME. Prefix and suffix are tracked
 * in parallel maps, and a missing map entry means the default: nothing discovered, no selection,
 * enabled, and color -1.
 */
public class DiscoveredTitlesData extends SavedData implements DeferredPlayerSync.Synced {

    protected static final String DATA_NAME = "the_vault_DiscoveredTitles";

    // UUID -> Set of discovered title IDs (prefixes and suffixes separately)
    private final Map<UUID, Set<String>> discoveredPrefixes = new HashMap<>();
    private final Map<UUID, Set<String>> discoveredSuffixes = new HashMap<>();

    // UUID -> selected title ID (prefix and suffix separately)
    private final Map<UUID, String> selectedPrefixes = new HashMap<>();
    private final Map<UUID, String> selectedSuffixes = new HashMap<>();

    // UUID -> enabled state (prefix and suffix separately) - default true
    private final Map<UUID, Boolean> prefixEnabled = new HashMap<>();
    private final Map<UUID, Boolean> suffixEnabled = new HashMap<>();

    // UUID -> color index (prefix and suffix separately) - -1 = no color selected
    private final Map<UUID, Integer> prefixColorIndex = new HashMap<>();
    private final Map<UUID, Integer> suffixColorIndex = new HashMap<>();

    private DiscoveredTitlesData() {
    }

    /**
     * Used when existing saved data is read from disk. The no-argument constructor is used when
     * none exists yet.
     */
    private DiscoveredTitlesData(CompoundTag tag) {
        this.load(tag);
    }

    // ==================== Discovery Methods ====================

    /**
     * Discovers a title for a player. Returns true if the title was newly discovered.
     */
    public boolean discoverTitle(UUID playerUUID, PlayerTitlesConfig.Affix affix, String titleId) {
        Map<UUID, Set<String>> map = (affix == PlayerTitlesConfig.Affix.PREFIX) ? this.discoveredPrefixes : this.discoveredSuffixes;
        Set<String> playerSet = map.computeIfAbsent(playerUUID, k -> new HashSet<>());

        // A repeat discovery returns false without queueing a sync, so callers can rely on true
        // meaning first time only.
        if (!playerSet.contains(titleId)) {
            playerSet.add(titleId);
            markChanged(playerUUID);
            return true;
        }
        return false;
    }

    /**
     * Discovers a title and announces it if it was newly discovered.
     */
    public void discoverTitleAndBroadcast(ServerPlayer player, PlayerTitlesConfig.Affix affix, String titleId) {
        boolean discovered = discoverTitle(player.m_142081_(), affix, titleId);

        // The announcement depends on the newly-discovered result, so calling this again for an
        // owned title stays silent.
        if (discovered) {
            announceTitleDiscovery(titleId, affix, player);
        }
    }

    private void announceTitleDiscovery(String titleId, PlayerTitlesConfig.Affix affix, ServerPlayer player) {
        ModConfigs.PLAYER_TITLES.get(affix, titleId).ifPresent(title -> {
            PlayerTitlesConfig.Display display = title.getDisplay(PlayerTitlesData.Type.TAB_LIST);
            // A title with no tab-list display is still recorded as discovered but is never
            // announced. An id missing from the config is also skipped silently.
            if (display == null) return;

            MutableComponent titleName = (new TextComponent(display.getText())).m_130940_(ChatFormatting.GOLD);
            String affixType = (affix == PlayerTitlesConfig.Affix.PREFIX) ? "prefix" : "suffix";
            MutableComponent announcement = (new TextComponent("")).m_130940_(ChatFormatting.WHITE)
                    .m_7220_(UnlockAnnouncer.playerNameOf(player)).m_130946_(" has discovered the ")
                    .m_7220_(titleName.m_6881_()).m_130946_(" " + affixType + " title.");

            UnlockAnnouncer.unlocked(player, UnlockKind.TITLE, titleName, announcement);
        });
    }

    /**
     * Checks if a player has discovered a specific title.
     */
    public boolean hasDiscoveredTitle(UUID playerUUID, PlayerTitlesConfig.Affix affix, String titleId) {
        Map<UUID, Set<String>> map = (affix == PlayerTitlesConfig.Affix.PREFIX) ? this.discoveredPrefixes : this.discoveredSuffixes;
        return map.getOrDefault(playerUUID, Collections.emptySet()).contains(titleId);
    }

    /**
     * Gets all discovered title IDs for a player.
     */
    public Set<String> getDiscoveredTitles(UUID playerUUID, PlayerTitlesConfig.Affix affix) {
        Map<UUID, Set<String>> map = (affix == PlayerTitlesConfig.Affix.PREFIX) ? this.discoveredPrefixes : this.discoveredSuffixes;
        // Returns a fresh copy, so callers can modify it without touching stored state. An unknown
        // player gets an empty set.
        return new HashSet<>(map.getOrDefault(playerUUID, Collections.emptySet()));
    }

    // ==================== Selection Methods ====================

    /**
     * Gets the currently selected title ID for a player.
     */
    @Nullable
    public String getSelectedTitle(UUID playerUUID, PlayerTitlesConfig.Affix affix) {
        Map<UUID, String> map = (affix == PlayerTitlesConfig.Affix.PREFIX) ? this.selectedPrefixes : this.selectedSuffixes;
        return map.get(playerUUID);
    }

    /**
     * Sets the selected title ID for a player.
     */
    public void setSelectedTitle(UUID playerUUID, PlayerTitlesConfig.Affix affix, @Nullable String titleId) {
        Map<UUID, String> map = (affix == PlayerTitlesConfig.Affix.PREFIX) ? this.selectedPrefixes : this.selectedSuffixes;

        // Null clears the selection by removing the key rather than storing null. The id is stored
        // as given, without checking that it was discovered.
        if (titleId == null) {
            map.remove(playerUUID);
        } else {
            map.put(playerUUID, titleId);
        }

        // The sync is queued even when the value is unchanged.
        markChanged(playerUUID);
    }

    // ==================== Enable/Disable Methods ====================

    /**
     * Checks if the title (prefix or suffix) is enabled for a player.
     * Default is true.
     */
    public boolean isTitleEnabled(UUID playerUUID, PlayerTitlesConfig.Affix affix) {
        Map<UUID, Boolean> map = (affix == PlayerTitlesConfig.Affix.PREFIX) ? this.prefixEnabled : this.suffixEnabled;
        // An absent entry reads as enabled, so players who never toggled are shown their title.
        return map.getOrDefault(playerUUID, true);
    }

    /**
     * Sets whether the title (prefix or suffix) is enabled for a player.
     */
    public void setTitleEnabled(UUID playerUUID, PlayerTitlesConfig.Affix affix, boolean enabled) {
        Map<UUID, Boolean> map = (affix == PlayerTitlesConfig.Affix.PREFIX) ? this.prefixEnabled : this.suffixEnabled;
        map.put(playerUUID, enabled);
        markChanged(playerUUID);
    }

    // ==================== Color Selection Methods ====================

    /**
     * Gets the currently selected color index for a player's prefix or suffix.
     * Returns -1 if no color is selected.
     */
    public int getTitleColorIndex(UUID playerUUID, PlayerTitlesConfig.Affix affix) {
        Map<UUID, Integer> map = (affix == PlayerTitlesConfig.Affix.PREFIX) ? this.prefixColorIndex : this.suffixColorIndex;
        return map.getOrDefault(playerUUID, -1);
    }

    /**
     * Sets the selected color index for a player's prefix or suffix.
     */
    public void setTitleColorIndex(UUID playerUUID, PlayerTitlesConfig.Affix affix, int colorIndex) {
        Map<UUID, Integer> map = (affix == PlayerTitlesConfig.Affix.PREFIX) ? this.prefixColorIndex : this.suffixColorIndex;
        // Any int is stored as given, including -1. An explicit -1 is saved to NBT, while an
        // absent entry is not.
        map.put(playerUUID, colorIndex);
        markChanged(playerUUID);
    }

    /**
     * Creates a TitleDisplay for a title, using the title's original color.
     * @param affix The affix type (PREFIX or SUFFIX)
     * @param titleId The title ID
     * @return TitleDisplay with the appropriate color applied
     */
    public PlayerTitlesData.TitleDisplay createTitleDisplay(PlayerTitlesConfig.Affix affix, String titleId) {
        return this.createTitleDisplay(affix, titleId, -1);
    }

    /**
     * Creates a TitleDisplay for a title with a specific color index.
     * @param affix The affix type (PREFIX or SUFFIX)
     * @param titleId The title ID
     * @param colorIndex The color index (-1 for no color override)
     * @return TitleDisplay with the appropriate color applied
     */
    public PlayerTitlesData.TitleDisplay createTitleDisplay(PlayerTitlesConfig.Affix affix, String titleId, int colorIndex) {
        // Returns null, not an empty display, when the title id is not in the config.
        return ModConfigs.PLAYER_TITLES.get(affix, titleId)
                .map(title -> {
                    PlayerTitlesConfig.Display tabDisplay = title.getDisplay(PlayerTitlesData.Type.TAB_LIST);
                    PlayerTitlesConfig.Display chatDisplay = title.getDisplay(PlayerTitlesData.Type.CHAT);

                    String tabText = (tabDisplay != null) ? tabDisplay.getText() : null;
                    // With no chat display, chat text falls back to the tab text. With neither
                    // display, both texts are null.
                    String chatText = (chatDisplay != null) ? chatDisplay.getText() : tabText;

                    // Determine color: use selected color, or extract from display
                    String color = null;
                    // Only a non-negative index overrides the color. A stored negative value
                    // behaves like no selection and falls back to the config color.
                    if (colorIndex >= 0) {
                        // Use the selected DyeColor
                        color = String.format("#%06X", DyeColor.getColorByIndex(colorIndex));
                    } else if (tabDisplay != null) {
                        // Fall back to color from config display
                        color = getColorFromDisplay(tabDisplay);
                    }

                    return new PlayerTitlesData.TitleDisplay(tabText, chatText, color);
                })
                .orElse(null);
    }

    /**
     * Extracts the text color from a Display's component.
     * @return The serialized color, or null if no color is set
     */
    private String getColorFromDisplay(PlayerTitlesConfig.Display display) {
        // Yields null both when the display has no component and when its style carries no color.
        return display.getComponent().map(comp -> {
            Style style = comp.m_7383_();
            TextColor textColor = style.m_131135_();
            return (textColor != null) ? textColor.m_131274_() : null;
        }).orElse(null);
    }

    public void reset(UUID playerUUID) {
        boolean changed = false;
        // All eight maps are cleared. A sync is queued only if at least one of them held an entry
        // for this player.
        if (this.discoveredPrefixes.remove(playerUUID) != null) changed = true;
        if (this.discoveredSuffixes.remove(playerUUID) != null) changed = true;
        if (this.selectedPrefixes.remove(playerUUID) != null) changed = true;
        if (this.selectedSuffixes.remove(playerUUID) != null) changed = true;
        if (this.prefixEnabled.remove(playerUUID) != null) changed = true;
        if (this.suffixEnabled.remove(playerUUID) != null) changed = true;
        if (this.prefixColorIndex.remove(playerUUID) != null) changed = true;
        if (this.suffixColorIndex.remove(playerUUID) != null) changed = true;

        if (changed) {
            markChanged(playerUUID);
        }
    }

    /**
     * Migrates title data from the old PlayerTitlesData system to this new system.
     *
     * Migration logic:
     * - Retire the removed legendary hunter prefix
     * - Read existing player's active titles from PlayerTitlesData
     * - Mark them as discovered in this system
     */
    public void migrateFromPlayerTitlesData(ServerPlayer player) {
        UUID playerUUID = player.m_142081_();
        // Retiring runs before the already-migrated check, so it applies on every call, including
        // for players migrated long ago.
        retireLegendaryHunterPrefix(player);

        // Only migrate if not already migrated
        if (this.discoveredPrefixes.containsKey(playerUUID) || this.discoveredSuffixes.containsKey(playerUUID)) {
            return; // Already migrated
        }

        PlayerTitlesData titlesData = PlayerTitlesData.get();
        PlayerTitlesData.Entry entry = titlesData.entries.get(playerUUID);

        if (entry == null) {
            return; // No existing titles to migrate
        }

        // Migrate prefix
        entry.getPrefix().ifPresent(prefixDisplay -> {
            // Find matching title ID from config
            findTitleIdByDisplay(PlayerTitlesConfig.Affix.PREFIX, prefixDisplay).ifPresent(titleId -> {
                // This calls discoverTitle directly rather than the broadcast variant, so migrated
                // titles are never announced.
                discoverTitle(playerUUID, PlayerTitlesConfig.Affix.PREFIX, titleId);
            });
        });

        // Migrate suffix
        entry.getSuffix().ifPresent(suffixDisplay -> {
            // Find matching title ID from config
            findTitleIdByDisplay(PlayerTitlesConfig.Affix.SUFFIX, suffixDisplay).ifPresent(titleId -> {
                discoverTitle(playerUUID, PlayerTitlesConfig.Affix.SUFFIX, titleId);
            });
        });
    }

    /**
     * Removes the "legendary_hunter" prefix from a player once it is no longer in the config,
     * and clears it from their active title if they are still wearing it.
     */
    private void retireLegendaryHunterPrefix(ServerPlayer player) {
        UUID playerId = player.m_142081_();
        PlayerTitlesConfig.Affix prefix = PlayerTitlesConfig.Affix.PREFIX;
        String retiredId = "legendary_hunter";

        if (ModConfigs.PLAYER_TITLES.get(prefix, retiredId).isPresent()) {
            return; // Still configured, nothing to retire
        }

        Set<String> prefixes = this.discoveredPrefixes.get(playerId);
        boolean removed = prefixes != null && prefixes.remove(retiredId);
        // The two-argument remove only clears the selection if it is exactly the retired id, so
        // any other chosen prefix is kept.
        boolean deselected = this.selectedPrefixes.remove(playerId, retiredId);

        // When nothing here changed, the old PlayerTitlesData entry is left alone, so the worn
        // title is only cleared on the same call that drops it from this data.
        if (!removed && !deselected) {
            return;
        }

        markChanged(playerId);

        PlayerTitlesData.Entry entry = PlayerTitlesData.get().entries.get(playerId);
        if (entry == null) {
            return;
        }

        // The match is exact and includes the trailing space. Both tab and chat text must equal it
        // before the worn prefix is cleared, so a title with only one matching text stays.
        String retiredText = "Legendary Hunter ";
        boolean wearingRetiredPrefix = entry.getPrefix()
                .filter(display -> display.getTabText().filter(retiredText::equals).isPresent()
                        && display.getChatText().filter(retiredText::equals).isPresent())
                .isPresent();

        if (wearingRetiredPrefix) {
            PlayerTitlesData.clearTitle(player, prefix);
            player.refreshTabListName();
        }
    }

    /**
     * Finds a title ID from the config that matches the given display.
     * Compares based on tab text content.
     */
    private Optional<String> findTitleIdByDisplay(PlayerTitlesConfig.Affix affix, PlayerTitlesData.TitleDisplay display) {
        Map<String, PlayerTitlesConfig.Title> allTitles = ModConfigs.PLAYER_TITLES.getAll(affix);
        if (allTitles == null) {
            return Optional.empty();
        }

        String targetText = display.getTabText().orElse(null);
        if (targetText == null) {
            return Optional.empty();
        }

        // The first entry whose tab text equals the target wins. If two configured titles share
        // the same tab text, which one is returned depends on the map's iteration order.
        for (Map.Entry<String, PlayerTitlesConfig.Title> entry : allTitles.entrySet()) {
            PlayerTitlesConfig.Display titleDisplay = entry.getValue().getDisplay(PlayerTitlesData.Type.TAB_LIST);
            // The comparison is exact string equality with no trimming or case folding, so the old
            // text must match the config text character for character.
            if (titleDisplay != null && targetText.equals(titleDisplay.getText())) {
                return Optional.of(entry.getKey());
            }
        }

        return Optional.empty();
    }

    // ==================== Helper Methods ====================

    private void markChanged(UUID playerUUID) {
        this.m_77762_();
        // Every mutation goes through here, so a change always reaches the player through
        // DeferredPlayerSync.
        DeferredPlayerSync.queue(this, playerUUID);
    }

    @Override
    public void syncTo(ServerPlayer player) {
        // Players with no stored state still receive a full message built from the defaults: empty
        // sets, null selections, enabled, and -1 colors.
        UUID uuid = player.m_142081_();

        Set<String> prefixes = getDiscoveredTitles(uuid, PlayerTitlesConfig.Affix.PREFIX);
        Set<String> suffixes = getDiscoveredTitles(uuid, PlayerTitlesConfig.Affix.SUFFIX);
        String selectedPrefix = getSelectedTitle(uuid, PlayerTitlesConfig.Affix.PREFIX);
        String selectedSuffix = getSelectedTitle(uuid, PlayerTitlesConfig.Affix.SUFFIX);
        boolean prefixEnabledVal = isTitleEnabled(uuid, PlayerTitlesConfig.Affix.PREFIX);
        boolean suffixEnabledVal = isTitleEnabled(uuid, PlayerTitlesConfig.Affix.SUFFIX);
        int prefixColorIdx = getTitleColorIndex(uuid, PlayerTitlesConfig.Affix.PREFIX);
        int suffixColorIdx = getTitleColorIndex(uuid, PlayerTitlesConfig.Affix.SUFFIX);

        ModNetwork.CHANNEL.sendTo(
                new DiscoveredTitlesMessage(prefixes, suffixes, selectedPrefix, selectedSuffix,
                        prefixEnabledVal, suffixEnabledVal, prefixColorIdx, suffixColorIdx),
                player.f_8906_.f_9742_,
                NetworkDirection.PLAY_TO_CLIENT
        );
    }

    // ==================== Serialization ====================

    public void load(CompoundTag compound) {
        // Clearing first makes load replace the current state rather than merge into it.
        this.discoveredPrefixes.clear();
        this.discoveredSuffixes.clear();
        this.selectedPrefixes.clear();
        this.selectedSuffixes.clear();
        this.prefixEnabled.clear();
        this.suffixEnabled.clear();
        this.prefixColorIndex.clear();
        this.suffixColorIndex.clear();

        // Load discovered prefixes
        CompoundTag prefixesTag = compound.m_128469_("Prefixes");
        for (String uuidKey : prefixesTag.m_128431_()) {
            // UUID.fromString throws on a malformed key, which aborts the rest of the load.
            UUID uuid = UUID.fromString(uuidKey);
            Set<String> titles = new HashSet<>();
            ListTag list = prefixesTag.m_128437_(uuidKey, 8); // 8 = String type

            for (int i = 0; i < list.size(); i++) {
                titles.add(list.m_128778_(i));
            }

            this.discoveredPrefixes.put(uuid, titles);
        }

        // Load discovered suffixes
        CompoundTag suffixesTag = compound.m_128469_("Suffixes");
        for (String uuidKey : suffixesTag.m_128431_()) {
            UUID uuid = UUID.fromString(uuidKey);
            Set<String> titles = new HashSet<>();
            ListTag list = suffixesTag.m_128437_(uuidKey, 8); // 8 = String type

            for (int i = 0; i < list.size(); i++) {
                titles.add(list.m_128778_(i));
            }

            this.discoveredSuffixes.put(uuid, titles);
        }

        // Load selected prefixes
        CompoundTag selectedPrefixesTag = compound.m_128469_("SelectedPrefixes");
        for (String uuidKey : selectedPrefixesTag.m_128431_()) {
            UUID uuid = UUID.fromString(uuidKey);
            this.selectedPrefixes.put(uuid, selectedPrefixesTag.m_128461_(uuidKey));
        }

        // Load selected suffixes
        CompoundTag selectedSuffixesTag = compound.m_128469_("SelectedSuffixes");
        for (String uuidKey : selectedSuffixesTag.m_128431_()) {
            UUID uuid = UUID.fromString(uuidKey);
            this.selectedSuffixes.put(uuid, selectedSuffixesTag.m_128461_(uuidKey));
        }

        // Load per-player state (enabled + color)
        CompoundTag statesTag = compound.m_128469_("States");
        for (String uuidKey : statesTag.m_128431_()) {
            UUID uuid = UUID.fromString(uuidKey);
            CompoundTag playerTag = statesTag.m_128469_(uuidKey);

            // Keys absent from a player's state tag are not inserted, so the getters fall back to
            // their defaults.
            if (playerTag.m_128441_("PrefixEnabled")) {
                this.prefixEnabled.put(uuid, playerTag.m_128471_("PrefixEnabled"));
            }
            if (playerTag.m_128441_("SuffixEnabled")) {
                this.suffixEnabled.put(uuid, playerTag.m_128471_("SuffixEnabled"));
            }
            if (playerTag.m_128441_("PrefixColor")) {
                this.prefixColorIndex.put(uuid, playerTag.m_128451_("PrefixColor"));
            }
            if (playerTag.m_128441_("SuffixColor")) {
                this.suffixColorIndex.put(uuid, playerTag.m_128451_("SuffixColor"));
            }
        }
    }

    @Override
    @Nonnull
    public CompoundTag m_7176_(@Nonnull CompoundTag compound) {
        // Save discovered prefixes
        CompoundTag prefixesTag = new CompoundTag();
        // The list order follows HashSet iteration and is not stable between saves. Load rebuilds
        // a set, so the order has no effect.
        this.discoveredPrefixes.forEach((uuid, titles) -> {
            ListTag list = new ListTag();
            titles.forEach(title -> list.add(StringTag.m_129297_(title)));
            prefixesTag.m_128365_(uuid.toString(), list);
        });
        compound.m_128365_("Prefixes", prefixesTag);

        // Save discovered suffixes
        CompoundTag suffixesTag = new CompoundTag();
        this.discoveredSuffixes.forEach((uuid, titles) -> {
            ListTag list = new ListTag();
            titles.forEach(title -> list.add(StringTag.m_129297_(title)));
            suffixesTag.m_128365_(uuid.toString(), list);
        });
        compound.m_128365_("Suffixes", suffixesTag);

        // Save selected prefixes
        CompoundTag selectedPrefixesTag = new CompoundTag();
        this.selectedPrefixes.forEach((uuid, titleId) -> selectedPrefixesTag.m_128359_(uuid.toString(), titleId));
        compound.m_128365_("SelectedPrefixes", selectedPrefixesTag);

        // Save selected suffixes
        CompoundTag selectedSuffixesTag = new CompoundTag();
        this.selectedSuffixes.forEach((uuid, titleId) -> selectedSuffixesTag.m_128359_(uuid.toString(), titleId));
        compound.m_128365_("SelectedSuffixes", selectedSuffixesTag);

        // Save per-player state (enabled + color)
        // Collect all UUIDs that have any state set
        Set<UUID> allPlayers = new HashSet<>();
        allPlayers.addAll(this.prefixEnabled.keySet());
        allPlayers.addAll(this.suffixEnabled.keySet());
        allPlayers.addAll(this.prefixColorIndex.keySet());
        allPlayers.addAll(this.suffixColorIndex.keySet());

        CompoundTag statesTag = new CompoundTag();
        for (UUID uuid : allPlayers) {
            CompoundTag playerTag = new CompoundTag();

            Boolean prefixEn = this.prefixEnabled.get(uuid);
            if (prefixEn != null) {
                playerTag.m_128379_("PrefixEnabled", prefixEn);
            }

            Boolean suffixEn = this.suffixEnabled.get(uuid);
            if (suffixEn != null) {
                playerTag.m_128379_("SuffixEnabled", suffixEn);
            }

            Integer prefixCol = this.prefixColorIndex.get(uuid);
            if (prefixCol != null) {
                playerTag.m_128405_("PrefixColor", prefixCol);
            }

            Integer suffixCol = this.suffixColorIndex.get(uuid);
            if (suffixCol != null) {
                playerTag.m_128405_("SuffixColor", suffixCol);
            }

            statesTag.m_128365_(uuid.toString(), playerTag);
        }
        compound.m_128365_("States", statesTag);

        return compound;
    }

    // ==================== Static Helpers ====================

    public static DiscoveredTitlesData get(ServerLevel world) {
        // Delegates to the server-wide lookup, so every level resolves to the same instance.
        return get(world.m_142572_());
    }

    public static DiscoveredTitlesData get(MinecraftServer server) {
        // The first constructor reference creates empty data, and the second loads from a saved
        // tag.
        return server.m_129783_().m_8895_().m_164861_(
                DiscoveredTitlesData::new,
                DiscoveredTitlesData::new,
                DiscoveredTitlesData.DATA_NAME
        );
    }
}
