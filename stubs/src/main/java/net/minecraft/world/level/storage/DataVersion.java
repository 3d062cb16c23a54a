// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.storage.DataVersion (only what the mod uses).
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;
    private final String series;

    public DataVersion(int version) {
        this(version, "main");
    }

    public DataVersion(int version, String series) {
        this.version = version;
        this.series = series;
    }

    /** getVersion */
    public int m_193006_() {
        return this.version;
    }

    /** getSeries */
    public String m_193007_() {
        return this.series;
    }
}
