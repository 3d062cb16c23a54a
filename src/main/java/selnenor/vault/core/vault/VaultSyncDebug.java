/*
 * Provides rate-limited logging of per-vault sync activity, controlled by static state shared by
 * all vaults. enable switches it on with a tick interval, and each log call that passes the rate
 * limit writes one info line, marked dirty when a clock or a vault reason is given.
 */
package selnenor.vault.core.vault;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class VaultSyncDebug {
    private static boolean enabled = false;
    private static int rateLimitTicks = 1;
    private static long fallbackTick = 0L;

    private VaultSyncDebug() {
    }

    public static void enable(int rateLimitTicks) {
        enabled = true;
        // Values below 1 are raised to 1, which makes every call log.
        VaultSyncDebug.rateLimitTicks = Math.max(1, rateLimitTicks);
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getRateLimitTicks() {
        return rateLimitTicks;
    }

    public static void log(Vault vault, int tick, int listeners, int packets, int fullSyncs, long payloadBytes,
                           String clockReason, String vaultReason) {
        if (!enabled || !shouldLog(tick)) {
            return;
        }

        // A vault without an ID is still logged, with null shown as its ID.
        UUID vaultId = vault.has(Vault.ID) ? vault.get(Vault.ID) : null;
        boolean dirty = clockReason != null || vaultReason != null;
        List<String> reasons = new ArrayList<>();
        if (clockReason != null) {
            reasons.add("clock=" + clockReason);
        }
        if (vaultReason != null) {
            reasons.add("vault=" + vaultReason);
        }

        if (!dirty) {
            VaultMod.LOGGER.info(
                    "[{}] (not dirty; tick={} listeners={} packets={} fullSyncs={} payloadBytes={})",
                    vaultId, tick, listeners, packets, fullSyncs, payloadBytes
            );
        } else {
            VaultMod.LOGGER.info(
                    "[{}] (dirty; tick={} reasons={} listeners={} packets={} fullSyncs={} payloadBytes={})",
                    vaultId, tick, String.join(", ", reasons), listeners, packets, fullSyncs, payloadBytes
            );
        }
    }

    /**
     * A non-negative tick logs when it is divisible by the interval, so an interval of 20 logs
     * ticks 0, 20 and 40; negative ticks use an internal counter that advances on each such call
     * instead.
     */
    private static boolean shouldLog(int tick) {
        if (rateLimitTicks <= 1) {
            return true;
        }

        if (tick >= 0) {
            return tick % rateLimitTicks == 0;
        }

        long counter = fallbackTick++;
        return counter % rateLimitTicks == 0;
    }
}
