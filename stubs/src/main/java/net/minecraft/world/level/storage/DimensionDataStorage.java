// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.DimensionDataStorage (only what the mod uses).
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import javax.annotation.Nullable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** Keeps one SavedData per name, read from and written to "<name>.dat" in the data folder. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File getDataFile(String name) {
        return new File(this.dataFolder, name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T data = this.m_164858_(loader, name);
        if (data != null) {
            return data;
        }
        T created = factory.get();
        this.m_164855_(name, created);
        return created;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData data = this.cache.get(name);
        if (data == null && !this.cache.containsKey(name)) {
            data = this.readSavedData(loader, name);
            this.cache.put(name, data);
        }
        return (T) data;
    }

    @Nullable
    private <T extends SavedData> T readSavedData(Function<CompoundTag, T> loader, String name) {
        File file = this.getDataFile(name);
        if (!file.exists()) {
            return null;
        }
        try {
            CompoundTag root = this.m_78158_(name, 0);
            return loader.apply(root.m_128469_("data"));
        } catch (Exception e) {
            System.err.println("Error loading saved data: " + name + ": " + e);
            return null;
        }
    }

    /**
     * readTagFromDisk: the whole stored file (its "data" compound and version), compressed or plain as its first two
     * bytes tell (isGzip); an empty tag when there is none.
     */
    public CompoundTag m_78158_(String name, int dataVersion) throws IOException {
        File file = this.getDataFile(name);
        // Gives an empty tag for a missing file, where the game's method fails on opening it.
        if (!file.exists()) {
            return new CompoundTag();
        }
        try (PushbackInputStream in = new PushbackInputStream(new FileInputStream(file), 2)) {
            byte[] head = new byte[2];
            int read = in.read(head);
            if (read > 0) {
                in.unread(head, 0, read);
            }
            // Ignores dataVersion: the game also runs the tag through the data fixer from the
            // file's stored DataVersion up to that number.
            return read == 2 && (head[0] & 0xFF) == 0x1F && (head[1] & 0xFF) == 0x8B ? NbtIo.m_128939_(in) : NbtIo.m_128928_(new DataInputStream(in));
        }
    }

    public void m_164855_(String name, SavedData data) {
        this.cache.put(name, data);
    }

    public void m_78151_() {
        if (!this.dataFolder.exists() && !this.dataFolder.mkdirs()) {
            System.err.println("Could not create data folder " + this.dataFolder);
            return;
        }
        this.cache.forEach((name, data) -> {
            if (data != null) {
                data.m_77757_(this.getDataFile(name));
            }
        });
    }
}
