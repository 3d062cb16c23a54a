package selnenor.vault.core.vault.player;

/**
 * How a runner's part in a vault ended.
 */
public enum Completion {
    COMPLETED,
    BAILED,
    FAILED
}
