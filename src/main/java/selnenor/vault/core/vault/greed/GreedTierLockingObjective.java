/*
 * Returning a value makes playedGreedTier use it ahead of the counted modifier tier, but only
 * after rush and trial tiers.
 */
package selnenor.vault.core.vault.greed;

import java.util.Optional;

/**
 * Objectives that lock the vault to a fixed Greed Tier implement this; the locked tier is read
 * by {@link GreedVaults#playedGreedTier}.
 */
public interface GreedTierLockingObjective {

    Optional<Integer> getLockedGreedTier();
}
