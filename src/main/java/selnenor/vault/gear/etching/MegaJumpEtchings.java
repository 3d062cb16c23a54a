/*
 * Handles two mega jump etchings. onMegaJump records the jump's game time for launch pad holders
 * and requests a throttled free Nova cast, and takeLaunchPadShare later reads and removes that
 * record. The record map is synchronized and weak-keyed on the player, and the first take consumes
 * the launch, so one jump yields the share at most once.
 */
package selnenor.vault.gear.etching;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Mega Jump etchings: <em>ground zero</em> casts the learned Nova at the jump, and
 *  <em>launch pad</em> grants a share shortly after a launch. */
public final class MegaJumpEtchings
{
    /**
     * This is passed to NovaCastEtchings as the per-etching throttle.
     */
    private static final int GROUND_ZERO_TICKS_BETWEEN_CASTS = 100;

    /** How long after a mega jump the launch pad share can still be taken. */
    private static final long LAUNCH_PAD_WINDOW_TICKS = 100L;

    /** Game time of each player's latest launch pad mega jump, consumed by {@link #takeLaunchPadShare}. */
    private static final Map<ServerPlayer, Long> LAST_LAUNCH_GAME_TIME =
        Collections.synchronizedMap(new WeakHashMap<>());

    private MegaJumpEtchings()
    {
    }

    /** Remembers the launch for {@code launch_pad} and casts the player's learned Nova for free
     *  at their position for {@code ground_zero}, at most once every five seconds. */
    public static void onMegaJump(ServerPlayer player)
    {
        if (EtchingHelper.hasEtching(player, EtchingGearAttributes.LAUNCH_PAD)) {
            // This overwrites any earlier pending launch, so only the latest jump counts.
            LAST_LAUNCH_GAME_TIME.put(player, player.f_19853_.m_46467_());
        }

        // This runs on every jump. The cast only happens when the player has ground zero and the
        // 100-tick throttle allows it.
        NovaCastEtchings.castLearnedNovaAtLevelAtMostEvery(
            player,
            EtchingGearAttributes.GROUND_ZERO,
            player.m_20182_(),
            GROUND_ZERO_TICKS_BETWEEN_CASTS);
    }

    /** The launch pad share if the player's last mega jump lies within the window. Consumes the
     *  pending launch either way. */
    public static float takeLaunchPadShare(ServerPlayer player)
    {
        // For example, a jump at tick 500 pays out through tick 600 and gives 0 from tick 601.
        Long launchGameTime = LAST_LAUNCH_GAME_TIME.remove(player);
        if (launchGameTime == null
            || player.f_19853_.m_46467_() - launchGameTime > LAUNCH_PAD_WINDOW_TICKS) return 0f;

        return EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.LAUNCH_PAD).orElse(0f);
    }
}
