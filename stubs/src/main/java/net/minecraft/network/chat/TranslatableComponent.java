// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.TranslatableComponent (only what the mod uses).
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslatableComponent extends BaseComponent {
    private static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final Object[] args;

    public TranslatableComponent(String key) {
        this(key, NO_ARGS);
    }

    public TranslatableComponent(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String m_131328_() {
        return this.key;
    }

    /** getArgs */
    public Object[] m_131329_() {
        return this.args;
    }

    /** the pieces of the translated pattern, arguments in place */
    private List<FormattedText> decompose() {
        List<FormattedText> parts = new ArrayList<>();
        String format = Language.m_128107_().m_6834_(this.key);
        Matcher m = FORMAT_PATTERN.matcher(format);
        int pos = 0;
        int nextArg = 0;
        while (m.find(pos)) {
            int start = m.start();
            int end = m.end();
            if (start > pos) {
                parts.add(FormattedText.m_130775_(format.substring(pos, start)));
            }
            String type = m.group(2);
            // Treats %d like %s and keeps any other letter, such as %f, as literal text; the game
            // supports only %s and %%, and on any other letter it shows the whole translated
            // pattern unformatted.
            if ("%".equals(type)) {
                parts.add(FormattedText.m_130775_("%"));
            } else if ("s".equals(type) || "d".equals(type)) {
                String index = m.group(1);
                int i = index != null ? Integer.parseInt(index) - 1 : nextArg++;
                if (i >= 0 && i < this.args.length) {
                    Object arg = this.args[i];
                    // A null argument becomes the text "null" here, whereas the game renders a
                    // null argument as empty text.
                    parts.add(arg instanceof Component c ? c : FormattedText.m_130775_(String.valueOf(arg)));
                }
            } else {
                parts.add(FormattedText.m_130775_(format.substring(start, end)));
            }
            pos = end;
            if (end == start) {
                break;
            }
        }
        if (pos < format.length()) {
            parts.add(FormattedText.m_130775_(format.substring(pos)));
        }
        return parts;
    }

    @Override
    public <T> Optional<T> visitSelf(StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : this.decompose()) {
            Optional<T> r = part.m_7451_(consumer, style);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    public String m_6111_() {
        StringBuilder sb = new StringBuilder();
        for (FormattedText part : this.decompose()) {
            sb.append(part.getString());
        }
        return sb.toString();
    }

    @Override
    public TranslatableComponent m_6879_() {
        return new TranslatableComponent(this.key, this.args);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableComponent other && this.key.equals(other.key) && Arrays.equals(this.args, other.args) && super.equals(o);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + this.key.hashCode()) + Arrays.hashCode(this.args);
    }

    @Override
    public String toString() {
        return "TranslatableComponent{key='" + this.key + "', args=" + Arrays.toString(this.args) + ", siblings=" + this.f_130578_ + ", style=" + this.m_7383_() + "}";
    }
}
