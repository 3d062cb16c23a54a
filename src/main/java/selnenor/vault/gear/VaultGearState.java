package selnenor.vault.gear;

/**
 * Gear drops unidentified and is rolled (identified) when its owner first holds it.
 */
public enum VaultGearState {
    UNIDENTIFIED,
    IDENTIFIED
}
