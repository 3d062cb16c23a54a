// Stand-in for Minecraft 1.18.2: net.minecraft.util.FormattedCharSequence (only what the mod uses).
package net.minecraft.util;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.List;
import java.util.Optional;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept */
    boolean m_13731_(FormattedCharSink sink);

    /** codepoint */
    static FormattedCharSequence m_13693_(int codePoint, Style style) {
        return sink -> sink.m_6411_(0, style, codePoint);
    }

    /** forward */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return text.isEmpty() ? f_13691_ : sink -> {
            // Passes the code-point count as the index, where Minecraft passes the char position
            // in the string, and hands lone surrogates on unchanged, where Minecraft swaps in the
            // replacement character.
            int index = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(index++, style, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence forward(String text, Style style) {
        return m_13714_(text, style);
    }

    /** of a formatted text, piece by piece */
    static FormattedCharSequence m_13742_(FormattedText text) {
        return sink -> text.m_7451_((style, s) -> m_13714_(s, style).m_13731_(sink) ? Optional.empty() : Optional.of(Boolean.FALSE), Style.f_131099_).isEmpty();
    }

    /** composite */
    static FormattedCharSequence m_13722_(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.m_13731_(sink)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** composite(a, b) */
    static FormattedCharSequence m_13696_(FormattedCharSequence a, FormattedCharSequence b) {
        return m_13722_(List.of(a, b));
    }
}
