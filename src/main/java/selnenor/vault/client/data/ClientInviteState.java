package selnenor.vault.client.data;

import selnenor.vault.world.data.PlayerInviteTracker;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side holding area for the most recently received invite request. Expired after
 * the invite kind's duration. There can only ever be one active invite at a time.
 */
@OnlyIn(Dist.CLIENT)
public class ClientInviteState {

	/**
	 * All four fields are set and cleared together. inviteId is the one the checks use to test for
	 * an invite.
	 */
	private static PlayerInviteTracker.InviteKind kind;
	private static String inviterName;
	private static UUID inviteId;
	private static List<Component> detailLines = java.util.List.of();

	/**
	 * The wall-clock time (in milliseconds) when the current invite was set, used to
	 * calculate the remaining progress of the countdown bar.
	 */
	private static long startTimeMs;

	/**
	 * Replaces any earlier invite, whatever its kind, and restarts the countdown.
	 */
	public static void setInvite(PlayerInviteTracker.InviteKind inviteKind, String name, UUID id, List<Component> details) {
		ClientInviteState.kind = inviteKind;
		ClientInviteState.inviterName = name;
		ClientInviteState.inviteId = id;
		// An immutable copy, so the caller's list can change without affecting the stored lines.
		ClientInviteState.detailLines = List.copyOf(details);
		ClientInviteState.startTimeMs = System.currentTimeMillis();
	}

	public static void clearInvite() {
		ClientInviteState.kind = null;
		ClientInviteState.inviterName = null;
		ClientInviteState.inviteId = null;
		// startTimeMs is left as is. Every check first tests inviteId, so the stale time is never
		// read.
		ClientInviteState.detailLines = List.of();
	}

	/**
	 * Clears the invite if it matches the given kind, leaving an invite of a
	 * different kind untouched.
	 */
	public static void clearInvite(PlayerInviteTracker.InviteKind inviteKind) {
		// Compares by identity. Only the currently stored kind is cleared.
		if (kind == inviteKind) {
			clearInvite();
		}
	}

	/**
	 * Returns whether an invite is currently pending and has not yet expired.
	 */
	public static boolean hasPendingInvite() {
		if (inviteId == null) {
			return false;
		}

		// Checking also clears an expired invite, so this call can change state.
		if (isExpired()) {
			clearInvite();
			return false;
		}

		return true;
	}

	/**
	 * Returns the remaining progress of the invite countdown as a fraction from
	 * 1.0 (just started) to 0.0 (about to expire). Returns 0 when no invite is pending.
	 */
	public static float getRemainingProgress() {
		if (inviteId == null) {
			return 0;
		}

		long elapsedMs = System.currentTimeMillis() - startTimeMs;
		// Clamped so the result never goes below 0. With 15000 ms elapsed of a 30000 ms duration,
		// the result is 0.5.
		return 1.0F - Math.min(1.0F, elapsedMs / (float) getDurationMs());
	}

	/**
	 * Returns whether the pending invite has expired based on wall-clock time.
	 */
	public static boolean isExpired() {
		// Expiry is inclusive: at exactly the duration, the invite already counts as expired.
		return inviteId != null && System.currentTimeMillis() - startTimeMs >= getDurationMs();
	}

	public static PlayerInviteTracker.InviteKind getKind() {
		return kind;
	}

	public static String getInviterName() {
		return inviterName;
	}

	public static List<Component> getDetailLines() {
		return detailLines;
	}

	public static UUID getInviteId() {
		return inviteId;
	}

	/**
	 * Only call this while an invite is set, because it reads kind. For example, 600 ticks gives
	 * 600 * 50 = 30000 ms.
	 */
	private static long getDurationMs() {
		// 50ms per tick (20 ticks/sec).
		return kind.getDurationTicks() * 50L;
	}
}
