/*
 * Stores, for each player UUID, the set of theme master group keys that player has discovered, and
 * keeps it as saved data. discoverTheme adds a key; only when the key is new does it mark the data
 * changed and queue the player with DeferredPlayerSync, whose callback syncTo sends that player a
 * copy of their set. discoverThemeAndBroadcast wraps discoverTheme and makes a chat announcement
 * only for a first discovery. m_7176_ writes one string list per player, and load reads the same
 * shape back.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.augment.DiscoveredThemesSyncMessage;
import selnenor.vault.unlock.UnlockAnnouncer;
import selnenor.vault.unlock.UnlockKind;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public class DiscoveredThemesData extends SavedData implements DeferredPlayerSync.Synced {

    protected static final String DATA_NAME = "the_vault_DiscoveredThemes";
    /**
     * Keys are player UUIDs, and each set holds master group keys without duplicates, so
     * discovering a theme a second time changes nothing.
     */
    private final Map<UUID, Set<String>> discoveredThemes = new HashMap<>();

    private DiscoveredThemesData() {}

    private DiscoveredThemesData(CompoundTag tag) {
        this.load(tag);
    }

    public boolean discoverTheme(UUID playerUUID, String masterGroupKey) {
        // Creates an empty set the first time a player is seen, so even a call that adds nothing
        // leaves an entry for that player.
        Set<String> themes = this.discoveredThemes.computeIfAbsent(playerUUID, id -> new HashSet<>());
        
        // Set.add returns false for a key that is already known, so a repeat returns false without
        // marking the data changed or queuing a sync.
        if (themes.add(masterGroupKey)) {
            this.markChanged(playerUUID);
            return true;
        }
        return false;
    }

    public boolean discoverThemeAndBroadcast(ServerPlayer player, String masterGroupKey) {
        boolean discovered = this.discoverTheme(player.m_142081_(), masterGroupKey);
        if (discovered) {
            // Uses the series display name when the lore config has an entry for the key, and
            // otherwise shows the raw key.
            String displayName = ModConfigs.THEME_AUGMENT_LORE.series.containsKey(masterGroupKey) ? 
                ModConfigs.THEME_AUGMENT_LORE.series.get(masterGroupKey).displayName : masterGroupKey;

            MutableComponent themeName = new TextComponent(displayName)
                    .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xDAA520)));

            // Builds the line from the player's name, a white joining phrase and the theme name
            // styled with colour 0xDAA520. themeName is also passed to UnlockAnnouncer.unlocked as
            // its own argument.
            MutableComponent announcement = new TextComponent("")
                    .m_7220_(UnlockAnnouncer.playerNameOf(player))
                    .m_7220_(new TextComponent(" discovered and conquered ").m_130940_(ChatFormatting.WHITE))
                    .m_7220_(themeName.m_6881_());

            UnlockAnnouncer.unlocked(player, UnlockKind.THEME, themeName, announcement);
        }
        return discovered;
    }

    public boolean hasDiscovered(UUID playerUUID, String masterGroupKey) {
        return this.discoveredThemes.getOrDefault(playerUUID, Collections.emptySet()).contains(masterGroupKey);
    }

    public Set<String> getDiscoveredThemes(UUID playerUUID) {
        // Returns a new set, so callers can change it without touching stored state. An unknown
        // player gets an empty set.
        return new HashSet<>(this.discoveredThemes.getOrDefault(playerUUID, Collections.emptySet()));
    }

    private void markChanged(UUID playerUUID) {
        this.m_77762_();
        DeferredPlayerSync.queue(this, playerUUID);
    }

    @Override
    public void syncTo(ServerPlayer player) {
        Set<String> themes = this.getDiscoveredThemes(player.m_142081_());
        ModNetwork.sendTo(new DiscoveredThemesSyncMessage(themes), player);
    }

    @Override
    @Nonnull
    public CompoundTag m_7176_(@Nonnull CompoundTag compound) {
        this.discoveredThemes.forEach((uuid, themes) -> {
            ListTag list = new ListTag();
            themes.forEach(theme -> list.add(StringTag.m_129297_(theme)));
            // Each player becomes one entry, with the UUID string as the key and a list of string
            // tags as the value. For example, themes {"a","b"} are stored as the list ["a","b"] in
            // set iteration order.
            compound.m_128365_(uuid.toString(), list);
        });
        return compound;
    }

    public void load(CompoundTag compound) {
        // Clearing first makes load replace the current contents rather than merge into them.
        this.discoveredThemes.clear();
        for (String uuidKey : compound.m_128431_()) {
            try {
                // A key that is not UUID text throws IllegalArgumentException. That entry is
                // skipped and the remaining keys still load.
                UUID uuid = UUID.fromString(uuidKey);
                Set<String> themes = new HashSet<>();
                ListTag list = compound.m_128437_(uuidKey, 8); // 8 is StringTag
                for (int i = 0; i < list.size(); i++) {
                    themes.add(list.m_128778_(i));
                }
                this.discoveredThemes.put(uuid, themes);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    public static DiscoveredThemesData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static DiscoveredThemesData get(MinecraftServer server) {
        // Both get overloads look up the data on the level returned by m_129783_ under DATA_NAME,
        // so they reach the same stored data. The tag constructor serves saved data, and the
        // no-argument constructor serves a fresh instance.
        return server.m_129783_()
            .m_8895_()
            .m_164861_(DiscoveredThemesData::new, DiscoveredThemesData::new, DATA_NAME);
    }

    public Optional<String> resolveThemeToMasterGroup(ResourceLocation themeId) {
        // Returns empty when the lore config or its augments map is absent, instead of calling
        // getSeriesKey.
        if (ModConfigs.THEME_AUGMENT_LORE == null || ModConfigs.THEME_AUGMENT_LORE.augments == null) {
            return Optional.empty();
        }
        return ModConfigs.THEME_AUGMENT_LORE.getSeriesKey(themeId);
    }
}
