/*
 * Lists the targets a vault compass can point to, each with a display name and a base count that
 * getRequirement scales by vault difficulty.
 */
package selnenor.vault.item;

import selnenor.vault.world.VaultDifficulty;

public enum VaultCompassMode {
    CHALLENGE_ROOM("Non Discovered Challenge Room", 250),
    GOD_ALTAR("Non Completed God Altar", 25),
    OBJECTIVE_PILLAR("Objective Pillar", 100),
    DUNGEON_DOOR("Unopened Dungeon Door", 25),
    TREASURE_DOOR("Unopened Treasure Door", 10),
    COMPANION_EGG("Companion Egg", 1),
    ORE_ROOM("Non Discovered Ore Room", 500),
    VENDOOR("Unopened Vendoors", 50),
    SPIRIT("Party Member Spirits'", 1),
    /**
     * Uses the one-argument constructor, so its base requirement is 0.
     */
    PYLON("Unconsumed Pylon"),
    EXIT("Vault Exit", 0),
    ;

    private final String displayName;
    private final int requirement;

    VaultCompassMode(String displayName) {
        this(displayName, 0);
    }

    VaultCompassMode(String displayName, int requirement) {
        this.displayName = displayName;
        this.requirement = requirement;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The research a player needs before the compass can be set to this mode. */
    public String getResearch() {
        // Every mode returns the same CompassAccess.RESEARCH value.
        return CompassAccess.RESEARCH;
    }

    /**
     * EXIT returns its base of 0 unscaled. Every other mode is scaled, truncated and then raised
     * to at least 1. Example: CHALLENGE_ROOM 250 with a scalar of 0.5 gives 125, and COMPANION_EGG
     * 1 with 0.3 gives 0, raised to 1. PYLON always gives 1.
     */
    public int getRequirement(VaultDifficulty difficulty) {
        if (this == EXIT) {
            return requirement;
        }
        return Math.max(1, (int) (this.requirement * difficulty.getCompassRequirementScalar()));
    }

}
