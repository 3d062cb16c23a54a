/*
 * Builds a chat text component from a string and styles it with the RGB colour, set on a shared
 * base style.
 */
package selnenor.vault.util;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

public class TextComponentUtils {

    /**
     * The text in the given RGB colour.
     */
    public static MutableComponent colored(String text, int rgb) {
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }
}
