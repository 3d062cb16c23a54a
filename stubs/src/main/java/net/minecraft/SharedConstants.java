// Stand-in for Minecraft 1.18.2: net.minecraft.SharedConstants (only what the mod uses).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class SharedConstants {
    /** the data version of 1.18.2 worlds */
    public static final int WORLD_VERSION = 2975;
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion dataVersion = new DataVersion(WORLD_VERSION);

        @Override
        public DataVersion m_183476_() {
            return this.dataVersion;
        }

        @Override
        public int getWorldVersion() {
            return WORLD_VERSION;
        }

        @Override
        public String getName() {
            return "1.18.2";
        }
    };

    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        // The version is fixed at 1.18.2 here; Minecraft detects it at startup from its bundled
        // version data.
        return CURRENT;
    }

    /** isAllowedChatCharacter */
    public static boolean m_136188_(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }

    /** filterText */
    public static String m_136190_(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (m_136188_(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
