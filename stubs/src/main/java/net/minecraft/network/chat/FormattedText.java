// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.FormattedText (only what the mod uses).
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    FormattedText f_130760_ = new FormattedText() {
        @Override
        public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };

    /** visit(StyledContentConsumer, Style): feeds each piece of text with its effective style */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    /** visit(ContentConsumer) */
    default <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
        return this.m_7451_((style, text) -> consumer.m_130809_(text), Style.f_131099_);
    }

    default String getString() {
        StringBuilder sb = new StringBuilder();
        this.m_5651_(text -> {
            sb.append(text);
            return Optional.empty();
        });
        return sb.toString();
    }

    /** of(String, Style) */
    static FormattedText m_130762_(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.m_7164_(style.m_131146_(parent), text);
            }
        };
    }

    /** of(String) */
    static FormattedText m_130775_(String text) {
        return m_130762_(text, Style.f_131099_);
    }

    interface ContentConsumer<T> {
        Optional<T> m_130809_(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> m_7164_(Style style, String text);
    }
}
