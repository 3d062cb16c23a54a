package selnenor.vault.client.gui.framework.text;

import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * How text is broken into lines: wrapped at the available width, or kept on one line that may
 * run past it.
 */
public final class TextWrap {

    private static final TextWrap WRAP = new TextWrap(true);
    private static final TextWrap OVERFLOW = new TextWrap(false);

    private final boolean wrap;

    private TextWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public static TextWrap wrap() {
        return WRAP;
    }

    public static TextWrap overflow() {
        return OVERFLOW;
    }

    public boolean isWrapping() {
        return this.wrap;
    }

    /**
     * The lines to draw for the text at the given width.
     */
    public List<FormattedCharSequence> process(FormattedText text, int width) {
        if (this.wrap) {
            return TextBorder.DEFAULT_FONT.get().m_92923_(text, Math.max(1, width));
        }
        return List.of(Language.m_128107_().m_5536_(text));
    }
}
