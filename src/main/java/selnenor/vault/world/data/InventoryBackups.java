package selnenor.vault.world.data;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Records player inventory snapshots, for example on logout and on death.
 * <p>
 * Each backup is a file of its own, under
 * {@code <world>/data/the_vault_inventory_backups/<player uuid>/<kind>-<timestamp>.dat}.
 * Reading involves touching only the files of the one player asked for, and writing a
 * backup never rewrites the files of other backups.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class InventoryBackups extends SavedData {

    private static final String DATA_NAME = "the_vault_InventoryBackups";
    private static final String DIRECTORY_NAME = "the_vault_inventory_backups";
    private static final String FILE_EXTENSION = ".dat";
    private static final char FILE_ID_SEPARATOR = '-';

    // Determines how much storage space a player takes at most
    private static final int MAX_KEPT_PER_KIND = 10;
    // The newest backups of each kind are kept regardless of their age.
    private static final int ALWAYS_KEPT_PER_KIND = 2;
    // Determines how old data can get without being deleted
    // (30 days)
    private static final int MAX_AGE_SECONDS = 30 * 24 * 60 * 60;

    private final Path directory;

    /** Timestamps of each player's backups, loaded from disk on first access. */
    private final Map<UUID, Map<InventoryBackupKind, NavigableSet<Integer>>> timestampsByPlayer = new HashMap<>();

    /** Created during this launch, not on disk yet. Tried to be written out on every save, until that worked. */
    private final Map<BackupFile, InventorySnapshot> pendingWrites = new HashMap<>();
    /** Deleted during this launch, but the files still on disk. Tried to be removed on every save, until that worked. */
    private final Set<BackupFile> pendingDeletes = new HashSet<>();

    /**
     * Players whose backups still need their retention applied after the server started.
     * Worked through a few players per server tick.
     */
    private final Deque<UUID> playersAwaitingStartupCleanup = new ArrayDeque<>();

    private InventoryBackups(final Path directory) {
        this.directory = directory;
    }

    public static InventoryBackups get(final MinecraftServer server) {
        Path directory = directoryOf(server);
        // Both factories ignore any stored tag. All state comes from the backup folder.
        return server.m_129783_()
                .m_8895_()
                .m_164861_(
                        (CompoundTag unusedTag) -> new InventoryBackups(directory),
                        () -> new InventoryBackups(directory),
                        DATA_NAME
                );
    }

    static Path directoryOf(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(DIRECTORY_NAME);
    }

    /** Records a backup of the current inventory of the player. */
    public void create(final InventoryBackupKind kind, final Player player) {
        InventorySnapshot snapshot = new InventorySnapshot.Builder(player).createSnapshot();
        int nowSeconds = nowInSeconds();
        // Two backups of one kind in the same second share a file, and the later snapshot replaces
        // the earlier one.
        this.add(new BackupFile(player.m_142081_(), kind, nowSeconds), snapshot, nowSeconds);
    }

    public synchronized List<Integer> getTimestamps(final InventoryBackupKind kind, final UUID playerId) {
        // A copy, so callers can iterate it outside the lock and can't change the index.
        return new ArrayList<>(this.timestampsOf(playerId, kind));
    }

    /** The newest backup of the kind. */
    public Optional<InventorySnapshot> getNewest(final InventoryBackupKind kind, final UUID playerId) {
        final int newestTimestamp;
        synchronized (this) {
            NavigableSet<Integer> timestamps = this.timestampsOf(playerId, kind);
            if (timestamps.isEmpty()) {
                return Optional.empty();
            }
            newestTimestamp = timestamps.last();
        }
        try {
            // Retention may remove the backup between the lock and this call, and then find gives
            // empty.
            return this.find(kind, playerId, newestTimestamp);
        } catch (IOException unreadableBackup) {
            return Optional.empty();
        }
    }

    public Optional<InventorySnapshot> find(final InventoryBackupKind kind, final UUID playerId, final int timestamp)
            throws IOException {
        final BackupFile backupFile = new BackupFile(playerId, kind, timestamp);
        synchronized (this) {
            // Checking the index first hides backups removed by retention whose files are still on
            // disk.
            if (!this.timestampsOf(playerId, kind).contains(timestamp)) {
                return Optional.empty();
            }
            // If the backup has been made during this launch, then it might not be on disk yet.
            InventorySnapshot notWrittenYet = this.pendingWrites.get(backupFile);
            if (notWrittenYet != null) {
                return Optional.of(notWrittenYet);
            }
        }

        // This runs outside the lock, so a save may write or delete the file meanwhile.
        CompoundTag snapshotTag = NbtIo.m_128937_(backupFile.path(this.directory).toFile());
        InventorySnapshot snapshot = new InventorySnapshot();
        snapshot.deserializeNBT(snapshotTag);
        return Optional.of(snapshot);
    }

    private synchronized void add(final BackupFile backupFile, final InventorySnapshot snapshot, final int nowSeconds) {
        this.timestampsOf(backupFile.playerId(), backupFile.kind()).add(backupFile.timestamp());

        // A backup with this timestamp may still be queued for deletion; its file
        // gets overwritten by this one instead.
        this.pendingDeletes.remove(backupFile);
        this.pendingWrites.put(backupFile, snapshot);

        // Running retention on every add keeps each kind at no more than MAX_KEPT_PER_KIND
        // backups.
        this.applyRetention(backupFile.playerId(), nowSeconds);
    }

    /**
     * Removes every backup of the player which the limits don't keep anymore.
     * Backups not written yet are simply discarded, files already on disk are
     * queued for deletion on the next save.
     */
    private void applyRetention(final UUID playerId, final int nowSeconds) {
        for (InventoryBackupKind kind : InventoryBackupKind.values()) {
            final NavigableSet<Integer> timestamps = this.timestampsOf(playerId, kind);
            // The expired list is built before anything is removed, so the set isn't modified
            // while it is iterated.
            for (int expiredTimestamp : timestampsPastRetention(timestamps, nowSeconds)) {
                timestamps.remove(expiredTimestamp);

                BackupFile expired = new BackupFile(playerId, kind, expiredTimestamp);
                // Either the backup was not written yet, so there is nothing to delete,
                // or there is a file on disk to delete
                if (this.pendingWrites.remove(expired) == null) {
                    this.pendingDeletes.add(expired);
                }
            }
        }
    }

    /**
     * Timestamps of the backups the limits don't keep, meaning they are neither one of the newest
     * {@link #ALWAYS_KEPT_PER_KIND}, nor one of the newest {@link #MAX_KEPT_PER_KIND}
     * while no older than {@link #MAX_AGE_SECONDS}.
     */
    static List<Integer> timestampsPastRetention(final NavigableSet<Integer> timestamps, final int nowSeconds) {
        // With 12 backups, ranks 10 and 11 are always dropped. Rank 3 aged 31 days is dropped.
        // Ranks 0 and 1 stay even when a year old.
        List<Integer> pastRetention = new ArrayList<>();

        int rankFromNewest = 0;
        for (int timestamp : timestamps.descendingSet()) {
            // A negative age, after the clock went back, counts as within the age limit.
            if (!isKept(rankFromNewest, nowSeconds - timestamp)) {
                pastRetention.add(timestamp);
            }
            rankFromNewest++;
        }

        return pastRetention;
    }

    private static boolean isKept(final int rankFromNewest, final int ageSeconds) {
        return rankFromNewest < ALWAYS_KEPT_PER_KIND
                || (rankFromNewest < MAX_KEPT_PER_KIND && ageSeconds <= MAX_AGE_SECONDS);
    }

    private NavigableSet<Integer> timestampsOf(final UUID playerId, final InventoryBackupKind kind) {
        // Only the first access per player lists their folder. Later answers come from memory, so
        // files added on disk afterwards are not seen. If listing throws, nothing is cached and
        // the next access lists again.
        return this.timestampsByPlayer.computeIfAbsent(playerId, this::readTimestampsFromDisk)
                .get(kind);
    }

    private Map<InventoryBackupKind, NavigableSet<Integer>> readTimestampsFromDisk(final UUID playerId) {
        Map<InventoryBackupKind, NavigableSet<Integer>> timestampsByKind = new EnumMap<>(InventoryBackupKind.class);
        for (InventoryBackupKind kind : InventoryBackupKind.values()) {
            timestampsByKind.put(kind, new TreeSet<>());
        }

        Path playerDirectory = this.directory.resolve(playerId.toString());
        // A player without a folder has empty sets, not an error.
        if (!Files.isDirectory(playerDirectory)) {
            return timestampsByKind;
        }

        try (Stream<Path> files = Files.list(playerDirectory)) {
            // Files not named "<fileId>-<timestamp>.dat" with a known kind are ignored.
            files.map(file -> BackupFile.parse(playerId, file.getFileName().toString()))
                    .flatMap(Optional::stream)
                    .forEach(backupFile -> timestampsByKind.get(backupFile.kind())
                            .add(backupFile.timestamp()));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list the inventory backups of player " + playerId, e);
        }

        return timestampsByKind;
    }

    /** Time budget per server tick for the startup cleanup. */
    private static final long STARTUP_CLEANUP_NANOS_PER_TICK = 2_000_000L;

    /** Queues every player who has a backup folder for the startup cleanup. */
    private synchronized void queueStartupCleanup() {
        if (!Files.isDirectory(this.directory)) {
            return;
        }
        try (Stream<Path> playerDirectories = Files.list(this.directory)) {
            // Folders not named after a UUID are skipped.
            playerDirectories.map(playerDirectory -> parsePlayerId(playerDirectory.getFileName().toString()))
                    .flatMap(Optional::stream)
                    .forEach(this.playersAwaitingStartupCleanup::add);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list the inventory backup folder", e);
        }
    }

    /** Applies retention to queued players until this tick's time budget is used up. */
    private synchronized void continueStartupCleanup() {
        if (this.playersAwaitingStartupCleanup.isEmpty()) {
            return;
        }

        long startNanos = System.nanoTime();
        int nowSeconds = nowInSeconds();
        // The budget is checked only between players, so one player's retention may run past it.
        while (!this.playersAwaitingStartupCleanup.isEmpty()
                && System.nanoTime() - startNanos < STARTUP_CLEANUP_NANOS_PER_TICK) {
            // Players already cleaned by a new backup are cleaned again. Retention gives the same
            // result when repeated.
            this.applyRetention(this.playersAwaitingStartupCleanup.poll(), nowSeconds);
        }
    }

    @Override
    public synchronized void m_77757_(final File unusedDataFile) {
        // A backup is never in both queues: add removes it from the deletes, and retention either
        // drops the write or queues the delete. Entries leave a queue only once their file
        // operation succeeded.
        this.pendingWrites.entrySet()
                .removeIf(pendingWrite -> this.tryWrite(pendingWrite.getKey(), pendingWrite.getValue()));
        this.pendingDeletes.removeIf(this::tryDelete);
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag unusedTag) {
        // The backups are written file by file in m_77757_, this only fulfills the interface.
        return unusedTag;
    }

    private boolean tryWrite(final BackupFile backupFile, final InventorySnapshot snapshot) {
        try {
            writeBackup(backupFile.path(this.directory), snapshot.serializeNBT());
            return true;
        } catch (IOException writeFailedRetryOnNextSave) {
            return false;
        }
    }

    private boolean tryDelete(final BackupFile backupFile) {
        try {
            // A file already gone counts as deleted.
            Files.deleteIfExists(backupFile.path(this.directory));
            return true;
        } catch (IOException deleteFailedRetryOnNextSave) {
            return false;
        }
    }

    static void writeBackup(Path path, CompoundTag snapshotTag) throws IOException {
        // This creates the player's folder on their first backup.
        Files.createDirectories(path.getParent());
        NbtIo.m_128944_(snapshotTag, path.toFile());
    }

    static int nowInSeconds() {
        return (int) (Util.m_137574_() / 1000L);
    }

    private static Optional<UUID> parsePlayerId(String directoryName) {
        // Directories not named after a UUID are skipped.
        try {
            return Optional.of(UUID.fromString(directoryName));
        } catch (IllegalArgumentException notAPlayerDirectory) {
            return Optional.empty();
        }
    }

    // Identifies one backup file of a player
    record BackupFile(UUID playerId, InventoryBackupKind kind, int timestamp) {
        Path path(final Path backupDirectory) {
            // For example death-1234.dat in the folder named after the player's UUID.
            return backupDirectory.resolve(this.playerId.toString())
                    .resolve(this.kind.getFileId() + FILE_ID_SEPARATOR + this.timestamp + FILE_EXTENSION);
        }

        static Optional<BackupFile> parse(final UUID playerId, final String fileName) {
            if (!fileName.endsWith(FILE_EXTENSION)) {
                return Optional.empty();
            }
            String name = fileName.substring(0, fileName.length() - FILE_EXTENSION.length());

            // Splits at the last separator, before the timestamp.
            int separator = name.lastIndexOf(FILE_ID_SEPARATOR);
            if (separator < 0) {
                return Optional.empty();
            }

            Optional<InventoryBackupKind> kind = InventoryBackupKind.fromFileId(name.substring(0, separator));
            if (kind.isEmpty()) {
                return Optional.empty();
            }

            try {
                return Optional.of(new BackupFile(playerId, kind.get(),
                        Integer.parseInt(name.substring(separator + 1))));
            } catch (NumberFormatException notABackupFile) {
                return Optional.empty();
            }
        }
    }

    // Event handlers

    @SubscribeEvent
    public static void onPlayerLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).create(InventoryBackupKind.LOGOUT, player);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(final LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayer player) {
            get(player.f_8924_).create(InventoryBackupKind.DEATH, player);
        }
    }

    @SubscribeEvent
    public static void onWorldLoad(final WorldEvent.Load event) {
        // This runs only for the overworld, once per server start. It runs before any player's
        // timestamps are cached, so files written here are seen on first access.
        if (event.getWorld() instanceof ServerLevel level && level.m_46472_() == Level.f_46428_) {
            InventoryBackupMigration.moveLegacyBackups(level.m_142572_());
        }
    }

    @SubscribeEvent
    public static void onServerStarted(final ServerStartedEvent event) {
        get(event.getServer()).queueStartupCleanup();
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // The tick event fires in two phases, and only END is handled, so there is one cleanup
        // batch per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // With no server running there is nothing to clean.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            get(server).continueStartupCleanup();
        }
    }

}
