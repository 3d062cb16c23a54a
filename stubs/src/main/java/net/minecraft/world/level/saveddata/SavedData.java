// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.saveddata.SavedData (only what the mod uses).
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import java.io.File;
import java.io.IOException;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        this.m_77760_(true);
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean m_77764_() {
        return this.dirty;
    }

    /** Writes the data (under "data") to the file when dirty, then clears the dirty flag. */
    public void m_77757_(File file) {
        if (this.m_77764_()) {
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", this.m_7176_(new CompoundTag()));
            try {
                NbtIo.m_128944_(root, file);
            } catch (IOException e) {
                System.err.println("Could not save data " + this + ": " + e);
            }
            this.m_77760_(false);
        }
    }
}
