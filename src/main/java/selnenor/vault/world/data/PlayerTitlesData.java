/*
 * Stores per-player title entries on the server and mirrors them to clients. setTitle and
 * clearTitle edit the server map and call changed, which calls m_77762_ and sends the whole map to
 * every online player; a login sends the map to the joining player only. Clients keep what they
 * receive in the static clientEntries through setClientEntries. getCustomName reads either the
 * client copy or the server map to wrap a name in prefix and suffix components. Entry and
 * TitleDisplay supply the NBT form of each title.
 */
package selnenor.vault.world.data;

import selnenor.vault.config.PlayerTitlesConfig;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.UpdateTitlesDataMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The titles each player wears: an optional prefix and suffix, each with a tab-list text, a chat
 * text and a colour. Every change is sent to all players, who keep a client copy to decorate
 * names with.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerTitlesData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerTitles";
    /**
     * Static and separate from any saved instance: it holds the last map handed to
     * setClientEntries and starts empty.
     */
    private static Map<UUID, Entry> clientEntries = new HashMap<>();

    public final Map<UUID, Entry> entries = new HashMap<>();

    public enum Type {
        TAB_LIST, CHAT
    }

    /**
     * The first title for a player creates their Entry, and a later call for the same affix
     * replaces only that slot. Any affix other than PREFIX is stored as the suffix.
     */
    public static void setTitle(ServerPlayer player, TitleDisplay display, PlayerTitlesConfig.Affix affix) {
        PlayerTitlesData data = get();
        Entry entry = data.entries.computeIfAbsent(player.m_142081_(), id -> new Entry());
        if (affix == PlayerTitlesConfig.Affix.PREFIX) {
            entry.prefix = display;
        } else {
            entry.suffix = display;
        }
        data.changed();
    }

    public static void clearTitle(ServerPlayer player, PlayerTitlesConfig.Affix affix) {
        PlayerTitlesData data = get();
        Entry entry = data.entries.get(player.m_142081_());
        // A player with no entry returns here, so nothing is marked and nothing is broadcast.
        if (entry == null) {
            return;
        }

        if (affix == PlayerTitlesConfig.Affix.PREFIX) {
            entry.prefix = null;
        } else {
            entry.suffix = null;
        }

        // An entry with neither title is dropped, so through these methods the map only holds
        // players who wear at least one title.
        if (entry.prefix == null && entry.suffix == null) {
            data.entries.remove(player.m_142081_());
        }
        data.changed();
    }

    private void changed() {
        this.m_77762_();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server only m_77762_ takes effect and nothing is sent.
        if (server != null) {
            server.m_6846_().m_11314_().forEach(player -> ModNetwork.sendTo(new UpdateTitlesDataMessage(this.entries), player));
        }
    }

    /** Replaces the client's copy (from UpdateTitlesDataMessage). */
    public static void setClientEntries(Map<UUID, Entry> entries) {
        // The map is copied, so later changes to the received map do not reach the client copy.
        clientEntries = new HashMap<>(entries);
    }

    /**
     * The name wrapped in the player's titles for the given place, from the client copy when
     * client is true; empty when the player wears none.
     */
    public static Optional<Component> getCustomName(UUID playerId, Component name, Type type, boolean client) {
        // With client true this reads clientEntries; otherwise it reads the server's saved
        // instance.
        Entry entry = client ? clientEntries.get(playerId) : get().entries.get(playerId);
        if (entry == null || (entry.prefix == null && entry.suffix == null)) {
            return Optional.empty();
        }

        // An empty root text gets the prefix, then the name through m_6881_, then the suffix,
        // added by m_7220_ in that order. For example, a prefix whose chat text is "[VIP] " and a
        // player named Steve give "[VIP] Steve" for CHAT, with the prefix carrying its own colour.
        MutableComponent result = new TextComponent("");
        entry.getPrefix().ifPresent(prefix -> result.m_7220_(prefix.toComponent(type)));
        result.m_7220_(name.m_6881_());
        entry.getSuffix().ifPresent(suffix -> result.m_7220_(suffix.toComponent(type)));
        return Optional.of(result);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.entries.forEach((playerId, entry) -> tag.m_128365_(playerId.toString(), entry.serializeNBT()));
        return tag;
    }

    private static PlayerTitlesData load(CompoundTag tag) {
        PlayerTitlesData data = new PlayerTitlesData();
        for (String key : tag.m_128431_()) {
            data.entries.put(UUID.fromString(key), Entry.deserialize(tag.m_128469_(key)));
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // The joining player gets the full server map at once, so its client copy matches the
            // server before any later change is broadcast.
            ModNetwork.sendTo(new UpdateTitlesDataMessage(get().entries), player);
        }
    }

    public static PlayerTitlesData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server.m_129783_().m_8895_().m_164861_(PlayerTitlesData::load, PlayerTitlesData::new, DATA_NAME);
    }

    /**
     * All three fields are final and each may be null; the getters expose them as Optionals.
     */
    public static class TitleDisplay {
        @Nullable private final String tabText;
        @Nullable private final String chatText;
        @Nullable private final String color;

        public TitleDisplay(@Nullable String tabText, @Nullable String chatText, @Nullable String color) {
            this.tabText = tabText;
            this.chatText = chatText;
            this.color = color;
        }

        public Optional<String> getTabText() {
            return Optional.ofNullable(this.tabText);
        }

        public Optional<String> getChatText() {
            return Optional.ofNullable(this.chatText);
        }

        public Optional<String> getColor() {
            return Optional.ofNullable(this.color);
        }

        MutableComponent toComponent(Type type) {
            // CHAT picks the chat text and any other type picks the tab text. A missing text
            // becomes an empty string, so the component still exists and still carries the colour.
            // With no colour, a null TextColor is passed to the style.
            String text = (type == Type.CHAT ? this.getChatText() : this.getTabText()).orElse("");
            TextColor textColor = this.color == null ? null : TextColor.m_131268_(this.color);
            return new TextComponent(text).m_130948_(Style.f_131099_.m_131148_(textColor));
        }

        CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            // Only non-null values are written, and deserialize tests each key, so a missing value
            // reads back as null rather than as an empty string.
            if (this.tabText != null) tag.m_128359_("tab", this.tabText);
            if (this.chatText != null) tag.m_128359_("chat", this.chatText);
            if (this.color != null) tag.m_128359_("color", this.color);
            return tag;
        }

        static TitleDisplay deserialize(CompoundTag tag) {
            return new TitleDisplay(tag.m_128441_("tab") ? tag.m_128461_("tab") : null,
                tag.m_128441_("chat") ? tag.m_128461_("chat") : null,
                tag.m_128441_("color") ? tag.m_128461_("color") : null);
        }
    }

    public static class Entry {
        /**
         * Private, but the outer class writes these directly in setTitle, clearTitle and
         * deserialize; other code can only read them through the Optional getters.
         */
        @Nullable private TitleDisplay prefix;
        @Nullable private TitleDisplay suffix;

        public Optional<TitleDisplay> getPrefix() {
            return Optional.ofNullable(this.prefix);
        }

        public Optional<TitleDisplay> getSuffix() {
            return Optional.ofNullable(this.suffix);
        }

        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            if (this.prefix != null) tag.m_128365_("prefix", this.prefix.serializeNBT());
            if (this.suffix != null) tag.m_128365_("suffix", this.suffix.serializeNBT());
            return tag;
        }

        public static Entry deserialize(CompoundTag tag) {
            Entry entry = new Entry();
            entry.prefix = tag.m_128441_("prefix") ? TitleDisplay.deserialize(tag.m_128469_("prefix")) : null;
            entry.suffix = tag.m_128441_("suffix") ? TitleDisplay.deserialize(tag.m_128469_("suffix")) : null;
            return entry;
        }
    }
}
