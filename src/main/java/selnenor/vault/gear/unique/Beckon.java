/*
 * Decides, once per check, whether a totem block entity should jump to its owner's side. The owner
 * must resolve to a live, non-spectating server player in the totem's level. The wait comes from
 * the owner's gear, stored as a negative number and read back as a positive number of seconds. A
 * totem already near the owner stays put; otherwise the ability's spot finder picks the
 * destination and the totem moves itself.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.block.entity.TotemTileEntity;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.ability.effect.spi.AbstractTotemAbility;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * <b>Beckon</b> — a totem moves to its owner every {@code N} seconds, where
 * {@code N} comes from the strongest {@code vault_gear_beckon} grant the owner carries,
 * stored as a negative number.
 *
 * <p>Only the owner ({@code totem.getPlayerUUID()}) is followed, and only while they are
 * alive, not a spectator and in the totem's level. A totem already within
 * {@link #TOTEM_STAYS_WITHIN_BLOCKS} of its owner stays where it is.
 */
public final class Beckon {

    /** How often the move check runs, in ticks. */
    public static final int TICKS_BETWEEN_CHECKS = 20;

    /**
     * Converts the granted seconds into the tick count that ticksSinceLastMove is compared
     * against.
     */
    private static final int TICKS_PER_SECOND = 20;

    /** How close the totem may already be to its owner before it no longer moves. */
    private static final double TOTEM_STAYS_WITHIN_BLOCKS = 3.0;

    private Beckon() {
    }

    /**
     * Moves this totem to its owner when its interval is up. Returns whether it moved.
     */
    public static boolean movesTotemToOwner(ServerLevel level, TotemTileEntity totem, int ticksSinceLastMove) {
        UUID ownerId = totem.getPlayerUUID();
        // Any failed owner check returns false before gear is read, so an absent, dead or
        // spectating owner leaves the totem where it is.
        if (ownerId == null || !(level.m_46003_(ownerId) instanceof ServerPlayer owner) || !owner.m_6084_() || owner.m_5833_()) {
            return false;
        }

        OptionalInt secondsBetweenMoves = secondsBetweenMoves(owner);
        // Example: a stored grant of -5 gives 5 seconds, so ticksSinceLastMove must reach 100;
        // with checks every 20 ticks, 80 fails and 100 passes.
        if (secondsBetweenMoves.isEmpty() || ticksSinceLastMove < secondsBetweenMoves.getAsInt() * TICKS_PER_SECOND) {
            return false;
        }

        // Distance is measured from the totem's effect origin to the owner's position.
        if (totem.getEffectOrigin().m_82509_(owner.m_20182_(), TOTEM_STAYS_WITHIN_BLOCKS)) {
            return false;
        }

        BlockPos destination = AbstractTotemAbility.findTotemSpot(owner);
        // False when no spot is found or when the totem's own move fails.
        return destination != null && totem.moveTo(level, destination);
    }

    /**
     * Seconds between moves: the strongest grant, negated. Empty when there is no
     * negative grant.
     */
    private static OptionalInt secondsBetweenMoves(ServerPlayer owner) {
        OptionalInt strongestStoredSeconds = StrongestCopy.intOf(owner, ModGearAttributes.BECKON);
        // Zero or positive grants yield empty, so they never trigger a move.
        return strongestStoredSeconds.isPresent() && strongestStoredSeconds.getAsInt() < 0
                ? OptionalInt.of(Math.abs(strongestStoredSeconds.getAsInt()))
                : OptionalInt.empty();
    }
}
