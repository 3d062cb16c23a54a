package selnenor.vault.unlock;

import selnenor.vault.init.ModGameRules;
import selnenor.vault.util.MiscUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Batches the public "&lt;player&gt; has discovered/unlocked ..." chat lines.
 * A new progression unlock is recorded per player and flushed once per server
 * tick, so a burst of unlocks becomes a single line.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UnlockAnnouncer {

    /**
     * Shared by both name styles: the player's name in a single announcement and in a batched
     * count line.
     */
    private static final int PLAYER_NAME_RGB = 0x983198;

    /**
     * Pending unlocks per player as one chat-ready line each: the single
     * announcement verbatim, or a count summary with a grouped hover list.
     */
    private static final Map<UUID, PendingUnlocks> PENDING_BY_PLAYER = new LinkedHashMap<>();

    private UnlockAnnouncer() {
    }

    /** Records a progression unlock to be announced later this tick. */
    public static void unlocked(Player player, UnlockKind kind, Component name, Component announcement) {
        // Reads the player's id and display name now, so the record does not depend on the entity
        // later.
        unlocked(player.m_142081_(), player.m_7755_(), kind, name, announcement);
    }

    /**
     * Like {@link #unlocked(Player, UnlockKind, Component, Component)}, for a
     * player identified by id and name rather than by a player entity.
     */
    public static void unlocked(UUID playerId, Component playerName, UnlockKind kind, Component name, Component announcement) {
        // The name is captured only on a player's first unlock of the tick. Later calls in the
        // same tick add to the list but leave that name unchanged.
        PENDING_BY_PLAYER.computeIfAbsent(playerId,
                id -> new PendingUnlocks(playerName.m_6881_(), new ArrayList<>()))
                .unlocks().add(new Unlock(kind, name, announcement));
    }

    /** Convenience for the common case: {@code &lt;player&gt; has discovered the &lt;name&gt; &lt;kind&gt;!}. */
    public static void discovered(Player player, UnlockKind kind, Component name) {
        // The empty white root gives appended plain text without its own style a white colour.
        MutableComponent announcement = new TextComponent("")
            .m_130940_(ChatFormatting.WHITE)
            .m_7220_(playerNameOf(player))
            .m_130946_(" has discovered the ")
            .m_7220_(name.m_6881_())
            .m_130946_(" " + kind.singular() + "!");

        unlocked(player, kind, name, announcement);
    }

    /** Sends an announcement immediately instead of batching it. */
    public static void announceNow(ServerPlayer player, Component announcement) {
        // Still goes through the game-rule check in send, so with the rule off only this player
        // sees it.
        send(player.m_20194_(), player.m_142081_(), announcement);
    }

    /** The player's name in purple. */
    public static MutableComponent playerNameOf(Player player) {
        return playerNameOf(player.m_7755_());
    }

    /** {@link #playerNameOf(Player)} for a name captured before the player is gone. */
    public static MutableComponent playerNameOf(Component playerName) {
        return playerName.m_6881_()
            .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(PLAYER_NAME_RGB)));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Flushing at END means every unlock recorded during this tick goes out together. The
        // empty check skips the server lookup on most ticks.
        if (event.phase != TickEvent.Phase.END || PENDING_BY_PLAYER.isEmpty()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        try {
            // a null server still drains the batch so stale components cannot
            // leak into the next session
            if (server != null) {
                PENDING_BY_PLAYER.forEach((playerId, pending) -> send(server, playerId, pending.chatLine()));
            }
        } finally {
            // Clearing in finally means a send that throws drops the batch instead of resending it
            // every tick.
            PENDING_BY_PLAYER.clear();
        }
    }

    /**
     * Drops leftovers on a server stop so their components never reach the
     * next session.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING_BY_PLAYER.clear();
    }

    private static void send(MinecraftServer server, UUID playerId, Component line) {
        // broadcast to everyone when the game rule is on, otherwise tell only the player
        if (server.m_129900_().m_46207_(ModGameRules.ANNOUNCE_UNLOCKS)) {
            MiscUtils.broadcast(line);
            return;
        }

        // With the rule off and the player no longer on the server, the line is silently dropped.
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null) {
            return;
        }

        player.m_6352_(line, Util.f_137441_);
    }

    /** One unlock: its kind, display name and the announcement for it alone. */
    private record Unlock(UnlockKind kind, Component name, Component announcement) {
    }

    /**
     * One player's pending unlocks in emission order, pre-rendered into the
     * chat line: a single unlock passes its announcement through verbatim,
     * several are grouped by kind into a count summary ("2 titles, 1 trail
     * and 3 transmogs") whose hover tooltip lists every unlocked name grouped
     * by kind.
     */
    private record PendingUnlocks(MutableComponent playerName, List<Unlock> unlocks) {

        Component chatLine() {
            // A record always gets one unlock in the same call that creates it, so the list is
            // never empty. With one unlock, its own announcement is used and playerName goes
            // unused.
            if (this.unlocks.size() == 1) {
                return this.unlocks.get(0).announcement();
            }

            // EnumMap iterates in UnlockKind declaration order, not emission order. For example,
            // title, transmog, title gives counts "1 transmog", "2 titles".
            Map<UnlockKind, List<Component>> namesByKind = new EnumMap<>(UnlockKind.class);
            for (Unlock unlock : this.unlocks) {
                namesByKind
                        .computeIfAbsent(unlock.kind(), kind -> new ArrayList<>())
                        .add(unlock.name());
            }

            List<String> counts = new ArrayList<>();
            namesByKind.forEach((kind, names) -> counts.add(kind.countText(names.size())));

            // The hover is set on the root, so hovering anywhere on the line shows the full list.
            Style hoverStyle = Style.f_131099_
                    .m_131140_(ChatFormatting.WHITE)
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hoverList(namesByKind)));

            return new TextComponent("").m_130948_(hoverStyle)
                    .m_7220_(UnlockAnnouncer.playerNameOf(this.playerName))
                    .m_130946_(" unlocked ")
                    .m_7220_(new TextComponent(MiscUtils.joinWithAnd(counts)).m_130940_(ChatFormatting.GOLD))
                    .m_130946_(".");
        }

        private static Component hoverList(Map<UnlockKind, List<Component>> namesByKind) {
            MutableComponent list = new TextComponent("");
            boolean firstKind = true;
            for (Map.Entry<UnlockKind, List<Component>> kindNames : namesByKind.entrySet()) {
                if (!firstKind) {
                    list.m_130946_("\n");
                }
                firstKind = false;

                list.m_7220_(new TextComponent(kindNames.getKey().heading() + ": ")
                        .m_130940_(ChatFormatting.GRAY));

                List<Component> names = kindNames.getValue();
                // Names keep emission order within a kind. A name unlocked twice in one tick is
                // listed twice.
                for (int i = 0; i < names.size(); i++) {
                    if (i > 0) {
                        list.m_7220_(new TextComponent(", ").m_130940_(ChatFormatting.GRAY));
                    }
                    list.m_7220_(names.get(i));
                }
            }
            return list;
        }
    }
}
