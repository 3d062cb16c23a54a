/*
 * Client-side store of downed-player state, fed by the handle methods and read through the query
 * methods. It tracks the local player's downed flag and bleed-out timers, downed teammates with
 * position and timers, the current revive's progress, players playing the leg wiggle, the last
 * downed alert and the chosen manual revive target. All state is static and lasts until reset. The
 * teammate map and wiggle set are concurrent collections.
 */
package selnenor.vault.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side tracking of downed players.
 */
@OnlyIn(Dist.CLIENT)
public class DownedClientData {

    // Local player downed state
    private static boolean localPlayerDowned = false;
    /**
     * Seconds as received from the last update; nothing in this class counts them down.
     */
    private static float bleedOutSecondsRemaining = 0;
    private static float maxBleedOutSeconds = 0;

    // Other players that are downed (keyed by UUID)
    private static final Map<UUID, DownedTeammateInfo> downedTeammates = new ConcurrentHashMap<>();

    // Current revive in progress (if any)
    @Nullable
    private static ReviveInfo activeRevive = null;

    // Players currently playing the leg wiggle animation
    private static final Set<UUID> wigglingPlayers = ConcurrentHashMap.newKeySet();

    // Timestamp for alerts
    private static long lastAlertTimestamp = 0;
    /**
     * Set only when a teammate goes down, never for the local player.
     */
    @Nullable
    private static String lastAlertPlayerName = null;

    // Current manual revive target (who we're reviving), if any.
    @Nullable
    private static UUID reviveTargetUuid = null;
    @Nullable
    private static String reviveTargetName = null;

    // ========== Update Methods ==========

    public static void handleDownedStateUpdate(UUID playerUuid, boolean isDowned, float bleedOutRemaining,
                                                float maxBleedOut, Vec3 downedPosition, String playerName) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player, the update cannot be told apart as local or teammate, so it is
        // dropped.
        if (mc.f_91074_ == null) return;

        boolean isLocalPlayer = mc.f_91074_.m_142081_().equals(playerUuid);

        if (isDowned) {
            if (isLocalPlayer) {
                localPlayerDowned = true;
                bleedOutSecondsRemaining = bleedOutRemaining;
                maxBleedOutSeconds = maxBleedOut;
            } else {
                // Add to downed teammates
                downedTeammates.put(playerUuid, new DownedTeammateInfo(
                        playerName, downedPosition, bleedOutRemaining, maxBleedOut
                ));

                // Set alert
                lastAlertPlayerName = playerName;
                // Wall-clock milliseconds when the alert was raised.
                lastAlertTimestamp = System.currentTimeMillis();
            }
        } else {
            if (isLocalPlayer) {
                localPlayerDowned = false;
                bleedOutSecondsRemaining = 0;
                maxBleedOutSeconds = 0;
                // Only the local player getting up clears the revive here; a teammate getting up
                // leaves it until a negative progress update arrives.
                activeRevive = null;
            } else {
                // Remove from downed teammates
                downedTeammates.remove(playerUuid);
            }
            // Getting up ends the wiggle for local and teammate players alike.
            wigglingPlayers.remove(playerUuid);
        }
    }

    public static void handleReviveProgress(UUID downedPlayerUuid, UUID rescuerUuid, float progress) {
        // Any negative value means cancelled; zero and above replace the current revive.
        if (progress < 0) {
            // Revive cancelled
            activeRevive = null;
        } else {
            activeRevive = new ReviveInfo(downedPlayerUuid, rescuerUuid, progress);
        }
    }

    public static void handleLegWiggle(UUID playerUuid, boolean wiggling) {
        if (wiggling) {
            wigglingPlayers.add(playerUuid);
        } else {
            wigglingPlayers.remove(playerUuid);
        }
    }

    // ========== Query Methods ==========

    public static boolean isLocalPlayerDowned() {
        return localPlayerDowned;
    }

    public static float getBleedOutSecondsRemaining() {
        return bleedOutSecondsRemaining;
    }

    public static float getMaxBleedOutSeconds() {
        return maxBleedOutSeconds;
    }

    public static Map<UUID, DownedTeammateInfo> getDownedTeammates() {
        // Returns the live concurrent map, so callers see later updates and can iterate it while
        // updates arrive.
        return downedTeammates;
    }

    public static boolean isDownedTeammate(UUID playerUuid) {
        return downedTeammates.containsKey(playerUuid);
    }

    @Nullable
    public static ReviveInfo getActiveRevive() {
        return activeRevive;
    }

    public static boolean isPlayerWiggling(UUID playerUuid) {
        return wigglingPlayers.contains(playerUuid);
    }

    @Nullable
    public static String getLastAlertPlayerName() {
        return lastAlertPlayerName;
    }

    public static long getLastAlertTimestamp() {
        return lastAlertTimestamp;
    }

    public static void clearLastAlert() {
        // Only the name is cleared; the timestamp keeps its last value.
        lastAlertPlayerName = null;
    }

    public static void setReviveTarget(@Nullable UUID uuid, @Nullable String name) {
        reviveTargetUuid = uuid;
        reviveTargetName = name;
    }

    @Nullable
    public static UUID getReviveTargetUuid() {
        return reviveTargetUuid;
    }

    @Nullable
    public static String getReviveTargetName() {
        return reviveTargetName;
    }

    /**
     * Clears all state except lastAlertTimestamp, which keeps its last value.
     */
    public static void reset() {
        localPlayerDowned = false;
        bleedOutSecondsRemaining = 0;
        maxBleedOutSeconds = 0;
        downedTeammates.clear();
        activeRevive = null;
        wigglingPlayers.clear();
        lastAlertPlayerName = null;
        reviveTargetUuid = null;
        reviveTargetName = null;
    }

    // ========== Data Classes ==========

    public record DownedTeammateInfo(
            String playerName,
            Vec3 position,
            float bleedOutRemaining,
            float maxBleedOut
    ) {}

    public record ReviveInfo(
            UUID downedPlayerUuid,
            UUID rescuerUuid,
            float progress
    ) {}
}
