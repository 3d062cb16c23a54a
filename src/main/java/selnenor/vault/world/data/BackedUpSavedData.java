/*
 * Splits saved-data persistence between a load path and a save path that agree on file names.
 * Loading asks the world's data storage first, then parses name.dat_old itself. When neither
 * yields data, any leftover files are renamed aside and the caller gets a fresh instance. Saving
 * writes only while the data is marked changed and clears that mark only once the swap is seen to
 * have happened. Subclasses supply the loader and constructor and can react through the two empty
 * hooks.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

// SavedData whose saves are written to a companion file first and then swapped into name.dat,
// keeping the previous copy as name.dat_old; a save that could not finish is retried on the next save.
public abstract class BackedUpSavedData extends SavedData {

    private static final String DATA_DIRECTORY = "data";
    /**
     * The payload sits under this key both in the file that save writes and in the backup that
     * readBackup parses, so the two paths must use the same key.
     */
    private static final String DATA_KEY = "data";
    private static final String FILE_EXTENSION = ".dat";
    /**
     * Both save (through withSuffix) and readBackup append this to name.dat, which is how the load
     * path finds the copy that the last swap left behind.
     */
    private static final String BACKUP_SUFFIX = "_old";
    private static final String WRITING_SUFFIX = "_new";
    private static final String BROKEN_SUFFIX = ".broken-";
    /**
     * Resolution is one second, so two moves of the same file within one second aim at the same
     * target name.
     */
    private static final DateTimeFormatter BROKEN_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    // Loads the data or its backup; if neither can be read, starts it fresh.
    protected static <T extends BackedUpSavedData> T getOrLoad(MinecraftServer server,
            Function<CompoundTag, T> loader, Supplier<T> constructor, String dataName) {
        T existing = getExistingOrBackup(server, loader, dataName);
        if (existing != null) {
            return existing;
        }
        // The fresh instance is registered with the storage so later lookups return it. It is not
        // marked changed, so it is first written only after the subclass marks a change.
        T created = constructor.get();
        server.m_129783_().m_8895_().m_164855_(dataName, created);
        return created;
    }

    // Returns the loaded data, else the readable backup copy (marked dirty so it gets saved), else null
    // after moving any unreadable files aside.
    @Nullable
    protected static <T extends BackedUpSavedData> T getExistingOrBackup(MinecraftServer server,
            Function<CompoundTag, T> loader, String dataName) {
        DimensionDataStorage storage = server.m_129783_().m_8895_();
        T loaded = storage.m_164858_(loader, dataName);
        if (loaded != null) {
            return loaded;
        }
        T recovered = readBackup(server, loader, dataName);
        if (recovered == null) {
            // Rebuilds data/<name>.dat and data/<name>.dat_old under the world path. For a
            // dataName of bounties these are bounties.dat and bounties.dat_old.
            Path directory = server.m_129843_(LevelResource.f_78182_).resolve(DATA_DIRECTORY);
            Path main = directory.resolve(dataName + FILE_EXTENSION);
            Path backup = directory.resolve(dataName + FILE_EXTENSION + BACKUP_SUFFIX);
            // When neither file exists, as on a new world, nothing is moved and the result is
            // simply null. If a move fails, the IllegalStateException thrown there also ends
            // getOrLoad.
            if (Files.exists(main) || Files.exists(backup)) {
                moveUnreadableAside(dataName, main, backup);
            }
            return null;
        }
        // The recovered data is marked changed so the next save writes it back as name.dat, over
        // the unreadable main file. The hook runs last, once the instance is already held by the
        // storage.
        recovered.m_77762_();
        storage.m_164855_(dataName, recovered);
        recovered.onLoadedFromBackup();
        return recovered;
    }

    protected void onSaveFailed() {
    }

    protected void onLoadedFromBackup() {
    }

    @Override
    public void m_77757_(File file) {
        // An unchanged instance does no file work at all, so the changed mark also acts as the
        // retry signal after a failed save.
        if (!m_77764_()) {
            return;
        }
        // For file data/x.dat the companion is data/x.dat_new in the same folder, and the backup
        // is data/x.dat_old.
        File writing = withSuffix(file, WRITING_SUFFIX);
        try {
            CompoundTag fileTag = new CompoundTag();
            fileTag.m_128365_(DATA_KEY, this.m_7176_(new CompoundTag()));
            fileTag.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
            // Completed before the swap, so the swap never exposes a torn file
            NbtIo.m_128944_(fileTag, writing);
            Util.m_137462_(file, writing, withSuffix(file, BACKUP_SUFFIX));
        } catch (IOException | RuntimeException ex) {
            // Checked and unchecked failures alike leave the changed mark set, so the next save
            // tries again.
            onSaveFailed();
            return;
        }
        if (writing.exists()) {
            // The companion file is still there, so the swap did not happen
            onSaveFailed();
        } else {
            // The changed mark is cleared only here, when the companion has gone.
            this.m_77760_(false);
        }
    }

    @Nullable
    private static <T extends BackedUpSavedData> T readBackup(MinecraftServer server, Function<CompoundTag, T> loader,
            String dataName) {
        Path backup = server.m_129843_(LevelResource.f_78182_).resolve(DATA_DIRECTORY)
                .resolve(dataName + FILE_EXTENSION + BACKUP_SUFFIX);
        // A missing or non-regular backup gives null without any read attempt.
        if (!Files.isRegularFile(backup)) {
            return null;
        }
        try {
            // Any read error or loader exception becomes null, which getExistingOrBackup treats as
            // having no usable backup.
            return loader.apply(NbtIo.m_128937_(backup.toFile()).m_128469_(DATA_KEY));
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    // Renames the unreadable files to name.dat.broken-<stamp> and name.dat_old.broken-<stamp>.
    private static void moveUnreadableAside(String dataName, Path main, Path backup) {
        String stamp = BROKEN_STAMP.format(LocalDateTime.now());
        try {
            // The main file is moved before the backup. If the backup move then fails, the main
            // file is already renamed. Files.move is called without options, so a target that
            // already exists also throws.
            for (Path unreadable : List.of(main, backup)) {
                if (Files.exists(unreadable)) {
                    Files.move(unreadable, unreadable.resolveSibling(unreadable.getFileName() + BROKEN_SUFFIX + stamp));
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Saved data " + dataName
                    + " could not be read and could not be moved aside", ex);
        }
        // Logged only after both moves have succeeded.
        VaultMod.LOGGER.error("Saved data {} and its backup could not be read; kept them as {}{} and started it fresh",
                dataName, BROKEN_SUFFIX, stamp);
    }

    private static File withSuffix(File dataFile, String suffix) {
        return new File(dataFile.getParentFile(), dataFile.getName() + suffix);
    }
}
