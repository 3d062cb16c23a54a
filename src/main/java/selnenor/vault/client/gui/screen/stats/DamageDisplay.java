package selnenor.vault.client.gui.screen.stats;

/**
 * How the dealt-damage line is phrased: as damage per second or as damage per hit.
 */
public enum DamageDisplay {
    PER_SECOND,
    PER_HIT;

    /** The other reading. */
    public DamageDisplay other() {
        // Flips between the two readings; calling it twice returns the starting value.
        return this == PER_SECOND ? PER_HIT : PER_SECOND;
    }
}
