/*
 * Names the three backup kinds, each with the id used in backup file names, the name used by
 * commands, and the name of its old all-players data file.
 */
package selnenor.vault.world.data;

import java.util.Arrays;
import java.util.Optional;

public enum InventoryBackupKind {
    LOGOUT("logout", "logout", "the_vault_LogoutSnapshots"),
    VAULT_JOIN("vault_join", "vaultJoin", "the_vault_VaultJoinSnapshots"),
    DEATH("death", "death", "the_vault_VaultDeathSnapshots");

    private final String fileId;
    private final String commandName;
    private final String legacyDataName;

    InventoryBackupKind(String fileId, String commandName, String legacyDataName) {
        this.fileId = fileId;
        this.commandName = commandName;
        this.legacyDataName = legacyDataName;
    }

    public String getFileId() { return this.fileId; }

    public String getCommandName() { return this.commandName; }

    public String getLegacyDataName() { return this.legacyDataName; }

    /**
     * Returns empty for any id no kind uses, null included; backup file name parsing relies on
     * this to skip unrelated files.
     */
    public static Optional<InventoryBackupKind> fromFileId(String fileId) {
        return Arrays.stream(values())
                .filter(kind -> kind.fileId.equals(fileId))
                .findFirst();
    }
}
