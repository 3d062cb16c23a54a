/*
 * Checks a list of server players each time enforce is called. A per-second damage percentage is
 * turned into a per-call amount. Time spent above the height limit is counted in a map of player
 * UUIDs that the caller supplies. Any player who is outside the walls or has used up the height
 * time is damaged with curtainDamage and given a velocity toward the arena centre. The caller must
 * call enforce every checkTicks ticks and keep passing the same map, because height time grows by
 * checkTicks per call rather than being measured.
 */
package selnenor.vault.entity.boss.fight;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Arena boundary rule: players outside the arena walls, or standing too high above the arena floor
 * for too long, are damaged and pulled back toward the arena centre.
 */
public final class ArenaCurtainRule {

    /**
     * Serves as the message id of the damage source that curtainDamage builds.
     */
    public static final String DAMAGE_ID = "arena_curtain";

    /** Horizontal launch speed of the pull toward the centre. */
    private static final double PULL_HORIZONTAL_SPEED = 0.7;

    /** Vertical launch speed of the pull, unless the player is being pulled downwards. */
    private static final double PULL_VERTICAL_SPEED = 0.25;

    /** Guard against a zero-length horizontal vector dividing to NaN when a player is already on the centre. */
    private static final double MIN_DISTANCE = 0.0001;

    private static final int TICKS_PER_SECOND = 20;

    /** See {@link #enforce} - both checks' trigger values in one place. */
    public record Limits(float heightAboveFloor, float heightSeconds, float damagePercentOfMaxHealthPerSecond) {
    }

    private ArenaCurtainRule() {
    }

    public static DamageSource curtainDamage() {
        return new DamageSource(DAMAGE_ID).m_19380_().m_19382_();
    }

    /**
     * Enforces both halves of the rule for one check interval of {@code checkTicks} ticks: anyone outside
     * the walls is hurt (the per-second damage scaled to the interval) and pulled back; anyone above
     * {@code limits.heightAboveFloor} blocks without levitation for {@code limits.heightSeconds} seconds
     * (tracked in {@code highTicks}, reset the moment they drop back under) takes the same damage and is
     * pulled back down.
     */
    public static void enforce(List<ServerPlayer> players, BossArena arena, Limits limits, int checkTicks,
                               Map<UUID, Integer> highTicks) {
        // For example, 10% per second with checkTicks 10 gives 5% per call, which is 1.0 damage
        // for a player with 20 max health.
        float percentPerHit = limits.damagePercentOfMaxHealthPerSecond() * checkTicks / TICKS_PER_SECOND;
        // For example, 3 seconds gives 60 ticks. With checkTicks 10, the player is too high on the
        // sixth consecutive high check, because the first high check already counts a full
        // interval.
        int heightLimitTicks = Math.round(limits.heightSeconds() * TICKS_PER_SECOND);

        for (ServerPlayer player : players) {
            boolean outside = arena.isOutside(player.m_20185_(), player.m_20189_());
            boolean high = (player.m_20186_() - arena.floorY()) > limits.heightAboveFloor()
                    && !player.m_21023_(MobEffects.f_19620_);
            int highFor = high
                    ? highTicks.merge(player.m_142081_(), checkTicks, Integer::sum)
                    : 0;

            // Dropping back under the limit, or having the effect checked above, clears the
            // accumulated time completely.
            if (!high)
                highTicks.remove(player.m_142081_());

            boolean tooHigh = high && highFor >= heightLimitTicks;

            if (!outside && !tooHigh)
                continue;

            // When the percentage is zero or negative, the player is neither hurt nor has i-frames
            // cleared, but is still pulled.
            if (percentPerHit > 0)
                player.f_19802_ = 0; // bypass invulnerability so a "hit" can't be no-op'd by an i-frame

            if (percentPerHit > 0)
                player.m_6469_(curtainDamage(), percentPerHit / 100 * player.m_21233_());
            // The pull goes downwards only when the player is too high but inside the walls. A
            // player outside is pulled with the upward push even if also too high.
            pullInside(player, arena.centreX(), arena.centreZ(), tooHigh && !outside);
        }
    }

    /**
     * Launches a player horizontally toward ({@code centreX}, {@code centreZ}) at a fixed speed, with a
     * small upward push, or a downward one when {@code downwards} is set. Elytra flight is stopped first.
     */
    public static void pullInside(ServerPlayer player, double centreX, double centreZ, boolean downwards) {
        double towardsX = centreX - player.m_20185_();
        double towardsZ = centreZ - player.m_20189_();
        // For example, a player 10 blocks east of the centre gets a horizontal velocity of (-0.7,
        // 0), whatever the distance.
        double distance = Math.sqrt(towardsX * towardsX + towardsZ * towardsZ);

        double horizontalX = distance < MIN_DISTANCE ? 0 : (towardsX / distance) * PULL_HORIZONTAL_SPEED;
        double horizontalZ = distance < MIN_DISTANCE ? 0 : (towardsZ / distance) * PULL_HORIZONTAL_SPEED;

        if (player.m_21255_())
            player.m_36321_();

        // The downward speed of -0.5 is fixed here and is separate from PULL_VERTICAL_SPEED.
        player.m_20256_(new Vec3(horizontalX, downwards ? -0.5 : PULL_VERTICAL_SPEED, horizontalZ));
        player.f_19864_ = true; // marks the new velocity to be sent to the client
    }
}
