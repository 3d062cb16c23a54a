/*
 * On each overworld load, every old per-kind file in the world's data folder is read in turn. Its
 * player entries are split into single snapshots, those past the current retention limits are
 * dropped, and the rest are written as per-player files before the old file is deleted. One
 * instance carries the counters across all kinds, so a single summary line is logged. A failure
 * stops only the file being read: backups already written from it stay, and the next load rereads
 * it and rewrites the same paths.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Moves backups from the old format, one SavedData file per kind holding <b>all</b> players
 * under NBT list tags, into one file per backup.
 * <p>
 * The old format is read directly, using only the NBT primitives. Each kept backup is
 * written to the new per-player format, then each old file is deleted. Files that could not
 * be moved are <b>never</b> deleted.
 */
final class InventoryBackupMigration {

    /**
     * In the old layout, root compound data holds list Players. Each entry has Key, the player
     * UUID as a string, and Value, a compound whose list timestampedSnapshots holds entries of
     * Key, an int timestamp, and Value, the snapshot.
     */
    private static final String LEGACY_ROOT_KEY = "data";
    private static final String LEGACY_PLAYERS_KEY = "Players";
    private static final String LEGACY_SNAPSHOTS_KEY = "timestampedSnapshots";
    private static final String LEGACY_ENTRY_KEY = "Key";
    private static final String LEGACY_ENTRY_VALUE = "Value";

    private int movedBackups;
    private final Set<UUID> movedPlayers = new HashSet<>();
    private int keptLegacyFiles;
    /**
     * Only the first exception is kept; it is passed to the summary log call after the three
     * counters.
     */
    private Exception firstFailure;

    private InventoryBackupMigration() {
    }

    static void moveLegacyBackups(MinecraftServer server) {
        Path dataDirectory = server.m_129843_(LevelResource.f_78182_).resolve("data");

        // Checking for the files first means a world whose old files are already gone costs
        // nothing more on each load.
        List<InventoryBackupKind> kindsWithLegacyFile = Arrays.stream(InventoryBackupKind.values())
                .filter(kind -> Files.isRegularFile(legacyFileOf(dataDirectory, kind)))
                .toList();
        if (kindsWithLegacyFile.isEmpty()) {
            // Nothing was recorded in the old format.
            return;
        }

        InventoryBackupMigration migration = new InventoryBackupMigration();
        Path backupDirectory = InventoryBackups.directoryOf(server);
        // One clock reading for the whole run, so every kind is cut by the same age limit.
        int nowSeconds = InventoryBackups.nowInSeconds();

        for (InventoryBackupKind kind : kindsWithLegacyFile) {
            migration.moveLegacyFile(server, dataDirectory, backupDirectory, kind, nowSeconds);
        }

        VaultMod.LOGGER.info("Moved {} inventory backups for {} players into separate files, {} old backup files could not be moved and were kept",
                migration.movedBackups, migration.movedPlayers.size(), migration.keptLegacyFiles,
                migration.firstFailure);
    }

    private void moveLegacyFile(MinecraftServer server, Path dataDirectory, Path backupDirectory,
                                InventoryBackupKind kind, int nowSeconds) {
        try {
            int worldVersion = SharedConstants.m_183709_().m_183476_().m_193006_();
            CompoundTag legacyFile = server.m_129783_().m_8895_()
                    .m_78158_(kind.getLegacyDataName(), worldVersion);
            // 10 is the NBT compound tag type, which the cast relies on.
            for (Tag playerTag : legacyFile.m_128469_(LEGACY_ROOT_KEY).m_128437_(LEGACY_PLAYERS_KEY, 10)) {
                moveLegacyPlayer((CompoundTag) playerTag, backupDirectory, kind, nowSeconds);
            }
            // Reached only if every player entry was written; any exception above skips it and
            // keeps the old file.
            Files.delete(legacyFileOf(dataDirectory, kind));
        } catch (IOException | RuntimeException e) {
            this.keptLegacyFiles++;
            if (this.firstFailure == null) {
                this.firstFailure = e;
            }
        }
    }

    private void moveLegacyPlayer(CompoundTag playerEntry, Path backupDirectory, InventoryBackupKind kind,
                                  int nowSeconds) throws IOException {
        UUID playerId = UUID.fromString(playerEntry.m_128461_(LEGACY_ENTRY_KEY));

        // If two entries share a timestamp, the later one in the list wins.
        Map<Integer, CompoundTag> snapshotByTimestamp = new HashMap<>();
        for (Tag snapshotTag : playerEntry.m_128469_(LEGACY_ENTRY_VALUE).m_128437_(LEGACY_SNAPSHOTS_KEY, 10)) {
            CompoundTag snapshotEntry = (CompoundTag) snapshotTag;
            snapshotByTimestamp.put(snapshotEntry.m_128451_(LEGACY_ENTRY_KEY), snapshotEntry.m_128469_(LEGACY_ENTRY_VALUE));
        }

        NavigableSet<Integer> keptTimestamps = new TreeSet<>(snapshotByTimestamp.keySet());
        // The set is sorted ascending, so retention ranks from the newest. For example, twelve
        // snapshots all younger than 30 days keep ranks 0 to 9 and drop the two oldest.
        keptTimestamps.removeAll(InventoryBackups.timestampsPastRetention(keptTimestamps, nowSeconds));

        for (int timestamp : keptTimestamps) {
            InventoryBackups.BackupFile backupFile = new InventoryBackups.BackupFile(playerId, kind, timestamp);
            InventoryBackups.writeBackup(backupFile.path(backupDirectory), snapshotByTimestamp.get(timestamp));
            this.movedBackups++;
            // A set, so a player moved for several kinds is counted once.
            this.movedPlayers.add(playerId);
        }
    }

    private static Path legacyFileOf(Path dataDirectory, InventoryBackupKind kind) {
        return dataDirectory.resolve(kind.getLegacyDataName() + ".dat");
    }
}
