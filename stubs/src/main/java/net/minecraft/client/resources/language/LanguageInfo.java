// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.language.LanguageInfo (only what the mod uses).
package net.minecraft.client.resources.language;

public class LanguageInfo implements Comparable<LanguageInfo> {
    private final String code;
    private final String region;
    private final String name;
    private final boolean bidirectional;

    public LanguageInfo(String code, String region, String name, boolean bidirectional) {
        this.code = code;
        this.region = region;
        this.name = name;
        this.bidirectional = bidirectional;
    }

    public String getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s (%s)", this.name, this.region);
    }

    /**
     * Unlike the game's LanguageInfo, this stub defines no equals or hashCode on the code.
     */
    @Override
    public int compareTo(LanguageInfo other) {
        return this.code.compareTo(other.code);
    }
}
