// Stand-in for Minecraft 1.18.2: net.minecraft.util.FastColor (only what the mod uses).
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        /** color */
        public static int m_13660_(int alpha, int red, int green, int blue) {
            return alpha << 24 | red << 16 | green << 8 | blue;
        }
    }
}
