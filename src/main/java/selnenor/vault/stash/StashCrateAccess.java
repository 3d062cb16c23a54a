/*
 * Defines the access levels a stash crate can grant, each with display text, along with checks for
 * guest status and withdrawal and a wrapping cycle over the three levels a guest can be given.
 */
package selnenor.vault.stash;

import java.util.List;

/**
 * What a stash crate grants. {@link #GUEST_LEVELS} is the order the selectable guest levels
 * cycle through; OWNER belongs to the crate's owner and is not part of that cycle.
 */
public enum StashCrateAccess {
    NONE("Not shared", "Can't open your stash here"),
    INSPECT("Inspect", "Can look and put materials in"),
    WITHDRAW("Withdraw", "Can look, put materials in and take them out"),
    OWNER("Owner", "Your crate");

    /**
     * Order matters, because nextGuestLevel steps through this list by index, so reordering it
     * changes the cycle.
     */
    private static final List<StashCrateAccess> GUEST_LEVELS = List.of(NONE, INSPECT, WITHDRAW);

    private final String displayName;
    private final String description;

    StashCrateAccess(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        return this.description;
    }

    /** A stored guest grant (inspect or withdraw). */
    public boolean isGuest() {
        return this == INSPECT || this == WITHDRAW;
    }

    /** Whether this level may take items out. */
    public boolean canWithdraw() {
        return this == WITHDRAW || this == OWNER;
    }

    /** Selectable as a guest level: NONE and the guest grants, not OWNER. */
    public boolean isGuestLevel() {
        return GUEST_LEVELS.contains(this);
    }

    /**
     * The guest level {@code direction} steps away along the guest cycle, wrapping around it.
     * A level outside the cycle (OWNER) steps from the cycle's first entry.
     */
    public StashCrateAccess nextGuestLevel(int direction) {
        // indexOf gives -1 for OWNER and max clamps that to 0, while floorMod keeps negative steps
        // in range: WITHDRAW with +1 gives index 3 mod 3 = 0 (NONE), and OWNER with -1 gives index
        // 2 (WITHDRAW).
        int at = Math.max(0, GUEST_LEVELS.indexOf(this));
        return GUEST_LEVELS.get(Math.floorMod(at + direction, GUEST_LEVELS.size()));
    }
}
