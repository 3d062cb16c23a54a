/*
 * The marks that GearMarks derives from gear data and GearRules checks actions against.
 */
package selnenor.vault.gear.marks;

/**
 * The marks a gear item can carry.
 */
public enum GearMark {
    CORRUPTED,
    UNIDENTIFIED,
    SEALED,
    IMBUED,
    CHAOTIC,
    UNIQUE,
    ETCHED,
    SOULBOUND,
    CRAFTED
}
