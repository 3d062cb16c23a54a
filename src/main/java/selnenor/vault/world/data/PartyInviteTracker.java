/*
 * Tracks party invites and decline cooldowns in static in-memory maps, using tick numbers supplied
 * by the caller; nothing is saved. Each target has at most one invite, indexed both by target and
 * by invite id, and every method changes the two maps together. Expired entries remain until
 * cleanup runs, though isValid and isOnCooldown already treat them as gone.
 */
package selnenor.vault.world.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class PartyInviteTracker {

    private static final int INVITE_DURATION_TICKS = 300; // 15 seconds

    private static final int DECLINE_COOLDOWN_TICKS = 600; // 30 seconds

    /**
     * At most one invite per target; a newer invite replaces the older one.
     */
    private static final Map<UUID, PendingInvite> pendingInvitesByTarget = new HashMap<>();

    /**
     * Holds the same PendingInvite objects as pendingInvitesByTarget.
     */
    private static final Map<UUID, PendingInvite> pendingInvitesById = new HashMap<>();

    /**
     * Keyed by cooldownKey; the value is the tick at which the cooldown ends.
     */
    private static final Map<Long, Long> declineCooldowns = new HashMap<>();

    /**
     * Example: at tick 1000 the invite expires at tick 1300, and any earlier invite to the same
     * target stops resolving by id.
     */
    public static UUID createInvite(UUID inviterUUID, UUID targetUUID, int currentTick) {
        PendingInvite existing = pendingInvitesByTarget.get(targetUUID);
        if (existing != null) {
            pendingInvitesById.remove(existing.inviteId);
        }

        UUID inviteId = UUID.randomUUID();
        PendingInvite invite = new PendingInvite(inviteId, inviterUUID, targetUUID, currentTick + INVITE_DURATION_TICKS);
        pendingInvitesByTarget.put(targetUUID, invite);
        pendingInvitesById.put(inviteId, invite);
        return inviteId;
    }

    /**
     * Returns null for an unknown or already used id; expiry is not checked here, since isValid
     * does that.
     */
    public static PendingInvite consumeInvite(UUID inviteId) {
        PendingInvite invite = pendingInvitesById.remove(inviteId);
        if (invite != null) {
            pendingInvitesByTarget.remove(invite.targetUUID);
        }
        return invite;
    }

    public static boolean isValid(UUID inviteId, int currentTick) {
        PendingInvite invite = pendingInvitesById.get(inviteId);
        // Expiry is exclusive: an invite expiring at 1300 is valid at 1299 but not at 1300.
        return invite != null && currentTick < invite.expiryTick;
    }

    public static boolean isOnCooldown(UUID inviterUUID, UUID targetUUID, int currentTick) {
        long key = cooldownKey(inviterUUID, targetUUID);
        Long expiryTick = declineCooldowns.get(key);
        return expiryTick != null && currentTick < expiryTick;
    }

    /**
     * The key depends on role, so swapping inviter and target gives a different cooldown.
     */
    public static void addDeclineCooldown(UUID inviterUUID, UUID targetUUID, int currentTick) {
        declineCooldowns.put(cooldownKey(inviterUUID, targetUUID), (long) (currentTick + DECLINE_COOLDOWN_TICKS));
    }

    public static boolean hasPendingInvite(UUID targetUUID) {
        return pendingInvitesByTarget.containsKey(targetUUID);
    }

    /**
     * Removes invites at or past expiry from both maps, then drops finished cooldowns.
     */
    public static void cleanup(int currentTick) {
        Iterator<Map.Entry<UUID, PendingInvite>> iter = pendingInvitesById.entrySet().iterator();
        while (iter.hasNext()) {
            PendingInvite invite = iter.next().getValue();
            if (currentTick >= invite.expiryTick) {
                iter.remove();
                pendingInvitesByTarget.remove(invite.targetUUID);
            }
        }

        declineCooldowns.values().removeIf(expiry -> currentTick >= expiry);
    }


    public static void clear() {
        pendingInvitesByTarget.clear();
        pendingInvitesById.clear();
        declineCooldowns.clear();
    }

    /**
     * Combines the inviter's low 64 bits and the target's high 64 bits into one long by XOR.
     */
    private static long cooldownKey(UUID inviterUUID, UUID targetUUID) {
        return (inviterUUID.getLeastSignificantBits()) ^ targetUUID.getMostSignificantBits();
    }


    /**
     * Immutable record of one invite; expiryTick is the creation tick plus INVITE_DURATION_TICKS.
     */
    public static class PendingInvite {
        public final UUID inviteId;

        public final UUID inviterUUID;

        public final UUID targetUUID;

        public final int expiryTick;

        public PendingInvite(UUID inviteId, UUID inviterUUID, UUID targetUUID, int expiryTick) {
            this.inviteId = inviteId;
            this.inviterUUID = inviterUUID;
            this.targetUUID = targetUUID;
            this.expiryTick = expiryTick;
        }
    }
}
