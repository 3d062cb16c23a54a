// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.language.I18n (only what the mod uses).
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static String m_118938_(String key, Object... args) {
        String format = Language.m_128107_().m_6834_(key);
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean m_118936_(String key) {
        return Language.m_128107_().m_6722_(key);
    }
}
