/*
 * Lists every gear-changing action; GearRules must hold exactly one rule for each, or it fails to
 * load.
 */
package selnenor.vault.gear.marks;

/**
 * Every gear-changing action a player can take, named once. The rules for each action live in
 * {@link GearRules}.
 */
public enum GearAction {
    ARTISAN_SLOT,
    ARTISAN_FOCUS,
    MIDAS_TOUCH,
    LEVEL_UP,
    SEAL,
    IMBUE,
    TRANSMOG,
    ETCH,
    SPARK,
    HOUSE_SEAL_DEAL,
    HOUSE_CLEAN_SEAL,
    HOUSE_RESTORE,
    LEGENDARY_FOCUS
}
