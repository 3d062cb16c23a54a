// Stand-in for Minecraft 1.18.2: net.minecraft.util.FormattedCharSink (only what the mod uses).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** accept(index, style, codePoint) */
    boolean m_6411_(int index, Style style, int codePoint);
}
