/*
 * Helpers behind the text form of predicates. split breaks a filter into trimmed top-level
 * alternatives, and logError reports a parse failure only when asked to. TextAdapter stores a
 * predicate as text in bits, NBT and JSON, using a writer to produce the text and a parser to
 * rebuild it. The parser's boolean is false when reading bits and true when reading NBT or JSON;
 * EntityPredicate.of takes it as logErrors.
 */
package selnenor.vault.core.world.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * The text form shared by the tile, entity and item predicates: alternatives split by '|', each
 * optionally negated by a leading '!'; an empty text or '*' matches anything. The predicates keep
 * their source text, and are stored as it.
 */
public final class PredicateText {

    /**
     * Only static helpers; no instances.
     */
    private PredicateText() {
    }

    /**
     * Splits the text into its alternatives at top level ('|' inside brackets or braces is kept).
     */
    public static List<String> split(String text) {
        // Example: "a|[b|c]|!d" gives "a", "[b|c]" and "!d"; an empty text gives a single empty
        // part.
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();

        for (char c : text.toCharArray()) {
            if (c == '[' || c == '{') depth++;
            // Brackets and braces share one depth, so a '[' closed by '}' still counts as
            // balanced.
            if (c == ']' || c == '}') depth--;

            if (c == '|' && depth == 0) {
                // Each part is trimmed, so "a||b" yields an empty middle part.
                parts.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }

        // The last part is always added, so the list is never empty and a trailing '|' gives an
        // empty last part.
        parts.add(current.toString().trim());
        return parts;
    }

    /**
     * Produces a message such as "Invalid entity filter '<text>': <message>" with the whole source
     * text.
     */
    public static void logError(boolean logErrors, String kind, String text, Exception e) {
        if (logErrors) {
            VaultMod.LOGGER.error("Invalid " + kind + " '" + text + "': " + e.getMessage());
        }
    }

    /**
     * An adapter that stores a predicate as its text.
     */
    public static class TextAdapter<T> implements ISimpleAdapter<T, Tag, JsonElement> {
        /**
         * Takes the text and whether failures should be logged.
         */
        private final BiFunction<String, Boolean, Optional<T>> parser;
        private final Function<T, String> writer;

        public TextAdapter(BiFunction<String, Boolean, Optional<T>> parser, Function<T, String> writer) {
            this.parser = parser;
            this.writer = writer;
        }

        @Override
        public void writeBits(@Nullable T value, BitBuffer buffer) {
            // The flag is true for an absent value, the reverse of a presence flag; readBits reads
            // it the same way.
            buffer.writeBoolean(value == null);

            if (value != null) {
                buffer.writeString(this.writer.apply(value));
            }
        }

        @Override
        public Optional<T> readBits(BitBuffer buffer) {
            // Bit reads parse without logging; a failed parse also returns empty.
            return buffer.readBoolean() ? Optional.empty() : this.parser.apply(buffer.readString(), false);
        }

        @Override
        public Optional<Tag> writeNbt(@Nullable T value) {
            return value == null ? Optional.empty() : Optional.of(StringTag.m_129297_(this.writer.apply(value)));
        }

        @Override
        public Optional<T> readNbt(@Nullable Tag nbt) {
            // Any tag other than a StringTag, including null, reads as no value.
            return nbt instanceof StringTag string ? this.parser.apply(string.m_7916_(), true) : Optional.empty();
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable T value) {
            return value == null ? Optional.empty() : Optional.of(new JsonPrimitive(this.writer.apply(value)));
        }

        @Override
        public Optional<T> readJson(@Nullable JsonElement json) {
            // Gson's getAsString also turns a number or boolean primitive into text, which is then
            // parsed.
            return json instanceof JsonPrimitive primitive ? this.parser.apply(primitive.getAsString(), true) : Optional.empty();
        }
    }
}
