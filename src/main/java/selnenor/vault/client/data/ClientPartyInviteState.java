/*
 * Holds one pending party invite for the client in static fields, with a 15 second window measured
 * from when setInvite is called.
 */
package selnenor.vault.client.data;

import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientPartyInviteState {
    private static String inviterName = null;
    private static UUID inviteId = null;
    private static long startTimeMs = 0;
    private static final long DURATION_MS = 15000; // 15 seconds

    public static void setInvite(String name, UUID id) {
        inviterName = name;
        inviteId = id;
        startTimeMs = System.currentTimeMillis();
    }

    public static void clearInvite() {
        inviterName = null;
        inviteId = null;
    }

    /**
     * Checking this has a side effect: an expired invite is cleared here, so later calls return
     * false.
     */
    public static boolean hasPendingInvite() {
        if (inviteId == null) return false;
        if (isExpired()) {
            clearInvite();
            return false;
        }
        return true;
    }

    /**
     * The fraction of the window used, capped at 1; 7500 ms elapsed gives 0.5, and the remaining
     * progress is then also 0.5.
     */
    public static float getProgress() {
        if (inviteId == null) return 0f;
        long elapsed = System.currentTimeMillis() - startTimeMs;
        return Math.min(1.0f, (float) elapsed / DURATION_MS);
    }

    public static float getRemainingProgress() {
        return 1.0f - getProgress();
    }

    /**
     * With no invite this is false, because startTimeMs is not reset by clearInvite and would
     * otherwise be stale.
     */
    public static boolean isExpired() {
        return inviteId != null && (System.currentTimeMillis() - startTimeMs) >= DURATION_MS;
    }

    public static String getInviterName() {
        return inviterName;
    }

    public static UUID getInviteId() {
        return inviteId;
    }
}
