package selnenor.vault.gear;

/**
 * Broad families of gear items, for the rules that treat each family alike.
 */
public enum VaultGearClassification {
    ARMOR,
    WEAPON,
    OFFHAND,
    TOOL,
    JEWEL,
    ETCHING,
    CHARM,
    NECKLACE,
    VOID_STONE,
    TRINKET
}
