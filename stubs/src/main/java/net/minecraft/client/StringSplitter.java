// Stand-in for Minecraft 1.18.2: net.minecraft.client.StringSplitter (only what the mod uses).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float m_92353_(String text) {
        float width = 0.0F;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // A section sign (167) and the character after it are skipped without changing the
            // style, whereas the game's splitter turns the pair into a formatting change that can
            // alter width, such as bold; the same holds in the other methods here.
            if (cp == 167 && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            width += this.widthProvider.m_92515_(cp, Style.f_131099_);
            i += Character.charCount(cp);
        }
        return width;
    }

    public float m_92384_(FormattedText text) {
        float[] width = new float[1];
        text.m_7451_((style, piece) -> {
            for (int i = 0; i < piece.length(); ) {
                int cp = piece.codePointAt(i);
                if (cp == 167 && i + 1 < piece.length()) {
                    i += 2;
                    continue;
                }
                width[0] += this.widthProvider.m_92515_(cp, style);
                i += Character.charCount(cp);
            }
            return Optional.empty();
        }, Style.f_131099_);
        return width[0];
    }

    public String m_92410_(String text, int maxWidth, Style style) {
        float width = 0.0F;
        int end = 0;
        while (end < text.length()) {
            int cp = text.codePointAt(end);
            if (cp == 167 && end + 1 < text.length()) {
                end += 2;
                continue;
            }
            width += this.widthProvider.m_92515_(cp, style);
            if (width > maxWidth) {
                break;
            }
            end += Character.charCount(cp);
        }
        return text.substring(0, end);
    }

    public FormattedText m_92389_(FormattedText text, int maxWidth, Style style) {
        List<Glyph> glyphs = glyphs(text, style);
        float width = 0.0F;
        int end = 0;
        while (end < glyphs.size()) {
            width += this.widthProvider.m_92515_(glyphs.get(end).codePoint, glyphs.get(end).style);
            if (width > maxWidth) {
                break;
            }
            end++;
        }
        return join(glyphs, 0, end);
    }

    public List<FormattedText> m_92432_(String text, int maxWidth, Style style) {
        return this.m_92414_(FormattedText.m_130762_(text, style), maxWidth, Style.f_131099_);
    }

    public List<FormattedText> m_92414_(FormattedText text, int maxWidth, Style style) {
        List<Glyph> glyphs = glyphs(text, style);
        List<FormattedText> lines = new ArrayList<>();
        int start = 0;
        while (start <= glyphs.size()) {
            float width = 0.0F;
            int lastSpace = -1;
            int i = start;
            int end = glyphs.size();
            int next = glyphs.size() + 1;
            for (; i < glyphs.size(); i++) {
                Glyph glyph = glyphs.get(i);
                if (glyph.codePoint == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                if (glyph.codePoint == ' ') {
                    lastSpace = i;
                }
                width += this.widthProvider.m_92515_(glyph.codePoint, glyph.style);
                if (width > maxWidth && i > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        end = i;
                        next = i;
                    }
                    break;
                }
            }
            lines.add(join(glyphs, start, end));
            if (next > glyphs.size()) {
                break;
            }
            start = next;
        }
        return lines;
    }

    /**
     * Glyphs drop section-sign pairs, so text cut or wrapped through this stub loses those codes
     * instead of carrying them as styles.
     */
    private static List<Glyph> glyphs(FormattedText text, Style base) {
        List<Glyph> glyphs = new ArrayList<>();
        text.m_7451_((style, piece) -> {
            for (int i = 0; i < piece.length(); ) {
                int cp = piece.codePointAt(i);
                if (cp == 167 && i + 1 < piece.length()) {
                    i += 2;
                    continue;
                }
                glyphs.add(new Glyph(cp, style));
                i += Character.charCount(cp);
            }
            return Optional.empty();
        }, base);
        return glyphs;
    }

    private static FormattedText join(List<Glyph> glyphs, int start, int end) {
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Style runStyle = null;
        for (int i = start; i < end; i++) {
            Glyph glyph = glyphs.get(i);
            if (runStyle != null && !runStyle.equals(glyph.style)) {
                parts.add(FormattedText.m_130762_(run.toString(), runStyle));
                run.setLength(0);
            }
            runStyle = glyph.style;
            run.appendCodePoint(glyph.codePoint);
        }
        if (runStyle != null) {
            parts.add(FormattedText.m_130762_(run.toString(), runStyle));
        }
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : parts) {
                    Optional<T> result = part.m_7451_(consumer, style);
                    if (result.isPresent()) {
                        return result;
                    }
                }
                return Optional.empty();
            }
        };
    }

    private record Glyph(int codePoint, Style style) {
    }

    @FunctionalInterface
    public interface WidthProvider {
        float m_92515_(int codePoint, Style style);
    }
}
