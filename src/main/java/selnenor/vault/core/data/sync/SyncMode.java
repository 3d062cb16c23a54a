package selnenor.vault.core.data.sync;

/**
 * How a data object is sent: everything (FULL), only the fields changed since the last reset
 * (DIFF), or the changed fields plus the changes inside nested compounds that were not replaced
 * (DIFF_TREE).
 */
public enum SyncMode {
    FULL,
    DIFF,
    DIFF_TREE
}
