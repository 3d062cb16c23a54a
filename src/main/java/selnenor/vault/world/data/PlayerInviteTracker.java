/*
 * Keeps pending party and team invites and decline cooldowns in static in-memory maps, keyed by
 * target and by invite id, so each target holds at most one pending invite and a newer one
 * replaces it. sendInvite records the invite and notifies the target by popup and chat; callers
 * later look it up with findValidInvite or isValid and remove it with consumeInvite. declineInvite
 * starts a cooldown for the kind, inviter and target. Expiry is compared with the server tick the
 * caller passes in, stale entries stay until cleanup runs, and all state is dropped when the
 * server stops.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundInvitePopupMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks pending party and team invites in memory.
 * Handles invite creation, expiry, decline cooldowns and cleanup.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerInviteTracker {

    public enum InviteKind {
        /**
         * Durations are in game ticks at 20 per second, so a party invite lasts 15 seconds and a
         * team invite 30.
         */
        PARTY("Party Invite", "party", 300),
        TEAM("Team Invite", "team", 600);

        private final String popupTitle;
        private final String groupName;
        private final int durationTicks;

        InviteKind(String popupTitle, String groupName, int durationTicks) {
            this.popupTitle = popupTitle;
            this.groupName = groupName;
            this.durationTicks = durationTicks;
        }

        public String getPopupTitle() {
            return this.popupTitle;
        }

        public String getGroupName() {
            return this.groupName;
        }

        public int getDurationTicks() {
            return this.durationTicks;
        }

        /**
         * Integer division, so a duration that is not a multiple of 20 rounds down.
         */
        public int getDurationSeconds() {
            return this.durationTicks / 20;
        }
    }

    /**
     * expiryTick is an absolute server tick and is exclusive: the invite counts as valid only
     * while the current tick is below it.
     */
    public static class PendingInvite {
        public final UUID inviteId;
        public final InviteKind kind;
        public final UUID inviterUUID;
        public final UUID targetUUID;
        public final int expiryTick;

        public PendingInvite(UUID inviteId, InviteKind kind, UUID inviterUUID, UUID targetUUID, int expiryTick) {
            this.inviteId = inviteId;
            this.kind = kind;
            this.inviterUUID = inviterUUID;
            this.targetUUID = targetUUID;
            this.expiryTick = expiryTick;
        }
    }

    /**
     * Sends an invite: creates a pending entry on the tracker, fires the popup to the target
     * and sends a clickable chat message.
     */
    public static void sendInvite(InviteKind kind, ServerPlayer inviter, ServerPlayer target, String command, List<Component> infoLines) {
        // The server tick count is the same clock that isValid, findValidInvite and cleanup
        // compare expiry against.
        int currentTick = inviter.m_20194_().m_129921_();
        UUID inviteId = createInvite(kind, inviter.m_142081_(), target.m_142081_(), currentTick);
        String senderName = inviter.m_7755_().getString();

        // The popup carries the invite id so the client's answer can name this exact invite rather
        // than whichever is newest.
        ModNetwork.sendTo(new ClientboundInvitePopupMessage(kind, senderName, inviteId, infoLines), target);

        MutableComponent message = new TextComponent(senderName + " invited you to their " + kind.getGroupName() + ". ")
                .m_130940_(ChatFormatting.GREEN)
                .m_7220_(
                        new TextComponent("[Accept]")
                                .m_130938_(style -> style
                                        .m_131140_(ChatFormatting.YELLOW)
                                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, new TextComponent(command)))
                                )
                );

        // Each info line is appended to the same message after a newline, below the Accept button.
        infoLines.forEach(line -> message.m_7220_(new TextComponent("\n")).m_7220_(line));

        target.m_6352_(message, inviter.m_142081_());
    }

    /**
     * Declines a pending invite, applying the 30s cooldown and notifying the inviter.
     */
    public static void declineInvite(ServerPlayer decliner, PendingInvite invite) {
        int currentTick = decliner.m_20194_().m_129921_();
        // The invite itself stays in the pending maps; only the cooldown for this kind, inviter
        // and target pairing is recorded.
        addDeclineCooldown(invite, currentTick);
        decliner.m_6352_(new TextComponent("Invite declined.").m_130940_(ChatFormatting.GRAY), decliner.m_142081_());

        // The lookup gives null when the inviter is offline, and then only the decliner is told.
        ServerPlayer inviter = decliner.m_20194_().m_6846_().m_11259_(invite.inviterUUID);
        if (inviter != null) {
            String declinerName = decliner.m_7755_().getString();
            inviter.m_6352_(new TextComponent(declinerName + " declined your " + invite.kind.getGroupName() + " invite.").m_130940_(ChatFormatting.RED), decliner.m_142081_());
        }
    }

    /**
     * 30 seconds at 20 ticks per second.
     */
    private static final int DECLINE_COOLDOWN_TICKS = 30 * 20;

    /**
     * The two maps are kept in step: an invite is in both or in neither, and a replaced invite is
     * dropped from the id map.
     */
    private static final Map<UUID, PendingInvite> pendingInvitesByTarget = new HashMap<>();
    private static final Map<UUID, PendingInvite> pendingInvitesById = new HashMap<>();
    private static final Map<InviteKey, Integer> declineCooldowns = new HashMap<>();

    /**
     * The record's equality covers all three fields, so a cooldown for A inviting B does not block
     * B inviting A, nor a different kind.
     */
    private record InviteKey(InviteKind kind, UUID inviterUUID, UUID targetUUID) {
    }

    /**
     * Creates a new pending invite, replacing any previous pending invite for the same target.
     * Returns the invite UUID.
     */
    public static UUID createInvite(InviteKind kind, UUID inviterUUID, UUID targetUUID, int currentTick) {
        // Only the id map needs the old entry removed here, because the put below overwrites the
        // target's slot; the old id then fails isValid.
        PendingInvite previous = pendingInvitesByTarget.get(targetUUID);
        if (previous != null) {
            pendingInvitesById.remove(previous.inviteId);
        }

        UUID inviteId = UUID.randomUUID();
        // For example, a party invite made at tick 1000 expires at tick 1300.
        PendingInvite invite = new PendingInvite(inviteId, kind, inviterUUID, targetUUID, currentTick + kind.getDurationTicks());
        pendingInvitesByTarget.put(targetUUID, invite);
        pendingInvitesById.put(inviteId, invite);
        return inviteId;
    }

    /**
     * Consumes (removes) a pending invite by its UUID. Returns the invite if it existed, null otherwise.
     */
    public static PendingInvite consumeInvite(UUID inviteId) {
        // No expiry check is made here, so an expired invite that cleanup has not yet removed is
        // still returned.
        PendingInvite invite = pendingInvitesById.remove(inviteId);
        if (invite != null) {
            pendingInvitesByTarget.remove(invite.targetUUID);
        }
        return invite;
    }

    /**
     * Checks if an invite with the given UUID is still pending and valid.
     */
    public static boolean isValid(UUID inviteId, int currentTick) {
        PendingInvite invite = pendingInvitesById.get(inviteId);
        // With the invite expiring at 1300, tick 1299 is valid and tick 1300 is not.
        return invite != null && currentTick < invite.expiryTick;
    }

    /**
     * Finds a valid pending invite for the given target matching the specified kind and inviter.
     */
    public static Optional<PendingInvite> findValidInvite(InviteKind kind, UUID targetUUID, UUID inviterUUID, int currentTick) {
        PendingInvite invite = pendingInvitesByTarget.get(targetUUID);
        // The target's single slot must match kind and inviter too, so a newer invite from someone
        // else hides the older one entirely.
        if (invite != null && invite.kind == kind && invite.inviterUUID.equals(inviterUUID) && currentTick < invite.expiryTick) {
            return Optional.of(invite);
        }
        return Optional.empty();
    }

    /**
     * Returns true if the invite is on decline cooldown.
     */
    public static boolean isOnCooldown(InviteKind kind, UUID inviterUUID, UUID targetUUID, int currentTick) {
        // A decline at tick 2000 blocks the same pairing for ticks below 2600.
        Integer expiry = declineCooldowns.get(new InviteKey(kind, inviterUUID, targetUUID));
        return expiry != null && currentTick < expiry;
    }

    /**
     * Adds a decline cooldown for the given invite's pairing.
     */
    public static void addDeclineCooldown(PendingInvite invite, int currentTick) {
        // put overwrites any running cooldown, so a second decline restarts the full 30 seconds.
        declineCooldowns.put(new InviteKey(invite.kind, invite.inviterUUID, invite.targetUUID), currentTick + DECLINE_COOLDOWN_TICKS);
    }

    /**
     * Returns true if the target has any pending invite.
     */
    public static boolean hasPendingInvite(UUID targetUUID) {
        // Expiry is not checked, so an expired invite still counts as pending until cleanup
        // removes it.
        return pendingInvitesByTarget.containsKey(targetUUID);
    }

    /**
     * Removes expired invites and cooldowns.
     */
    public static void cleanup(int currentTick) {
        // Removing from the target map while iterating the id map is allowed since they are
        // separate maps; the target slot holds this same invite, as replaced ones are already gone
        // from the id map.
        pendingInvitesById.entrySet().removeIf(entry -> {
            PendingInvite invite = entry.getValue();
            if (currentTick >= invite.expiryTick) {
                pendingInvitesByTarget.remove(invite.targetUUID);
                return true;
            }
            return false;
        });

        // Removing through the values view deletes the whole map entries whose cooldown has run
        // out.
        declineCooldowns.values().removeIf(expiry -> currentTick >= expiry);
    }

    /**
     * Clears all state. Called on server stop.
     */
    public static void clear() {
        pendingInvitesByTarget.clear();
        pendingInvitesById.clear();
        declineCooldowns.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so without this they would carry invites and cooldowns into the
        // next server started in the same process.
        clear();
    }
}
