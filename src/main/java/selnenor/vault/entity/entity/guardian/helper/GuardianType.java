package selnenor.vault.entity.entity.guardian.helper;

/**
 * The fighting style of a guardian: a melee bruiser or a crossbow arbalist. Saved by ordinal, so
 * the order must not change.
 */
public enum GuardianType {
    BRUISER,
    ARBALIST
}
