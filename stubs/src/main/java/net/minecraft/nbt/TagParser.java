// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.TagParser (only what the mod uses): reads SNBT text.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The errors here carry fixed English text, where Minecraft uses translatable messages.
 */
public class TagParser {
    /** ERROR_TRAILING_DATA */
    public static final SimpleCommandExceptionType f_129334_ = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
    /** ERROR_EXPECTED_KEY */
    public static final SimpleCommandExceptionType f_129335_ = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
    /** ERROR_EXPECTED_VALUE */
    public static final SimpleCommandExceptionType f_129336_ = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    /** ERROR_INVALID_ARRAY */
    public static final DynamicCommandExceptionType f_129339_ = new DynamicCommandExceptionType(t -> new LiteralMessage("Invalid array type '" + t + "'"));

    private static final Pattern DOUBLE_PATTERN_NOSUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_PATTERN = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT_PATTERN = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT_PATTERN = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    /** parseTag */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        return new TagParser(new StringReader(text)).m_129373_();
    }

    /** readSingleStruct */
    public CompoundTag m_129373_() throws CommandSyntaxException {
        CompoundTag tag = this.m_129374_();
        this.reader.skipWhitespace();
        if (this.reader.canRead()) {
            throw f_129334_.createWithContext(this.reader);
        }
        return tag;
    }

    protected String readKey() throws CommandSyntaxException {
        this.reader.skipWhitespace();
        if (!this.reader.canRead()) {
            throw f_129335_.createWithContext(this.reader);
        }
        return this.reader.readString();
    }

    protected Tag readTypedValue() throws CommandSyntaxException {
        this.reader.skipWhitespace();
        int start = this.reader.getCursor();
        if (StringReader.isQuotedStringStart(this.reader.peek())) {
            return StringTag.m_129297_(this.reader.readQuotedString());
        }
        String text = this.reader.readUnquotedString();
        if (text.isEmpty()) {
            this.reader.setCursor(start);
            throw f_129336_.createWithContext(this.reader);
        }
        return this.type(text);
    }

    private Tag type(String text) {
        try {
            if (FLOAT_PATTERN.matcher(text).matches()) {
                return FloatTag.m_128566_(Float.parseFloat(text.substring(0, text.length() - 1)));
            }
            if (BYTE_PATTERN.matcher(text).matches()) {
                return ByteTag.m_128266_(Byte.parseByte(text.substring(0, text.length() - 1)));
            }
            if (LONG_PATTERN.matcher(text).matches()) {
                return LongTag.m_128882_(Long.parseLong(text.substring(0, text.length() - 1)));
            }
            if (SHORT_PATTERN.matcher(text).matches()) {
                return ShortTag.m_129258_(Short.parseShort(text.substring(0, text.length() - 1)));
            }
            if (INT_PATTERN.matcher(text).matches()) {
                return IntTag.m_128679_(Integer.parseInt(text));
            }
            if (DOUBLE_PATTERN.matcher(text).matches()) {
                return DoubleTag.m_128500_(Double.parseDouble(text.substring(0, text.length() - 1)));
            }
            if (DOUBLE_PATTERN_NOSUFFIX.matcher(text).matches()) {
                return DoubleTag.m_128500_(Double.parseDouble(text));
            }
            if ("true".equalsIgnoreCase(text)) {
                return ByteTag.f_128260_;
            }
            if ("false".equalsIgnoreCase(text)) {
                return ByteTag.f_128259_;
            }
        } catch (NumberFormatException ignored) {
        }
        return StringTag.m_129297_(text);
    }

    /** readValue */
    public Tag m_129371_() throws CommandSyntaxException {
        this.reader.skipWhitespace();
        if (!this.reader.canRead()) {
            throw f_129336_.createWithContext(this.reader);
        }
        char c = this.reader.peek();
        if (c == '{') {
            return this.m_129374_();
        }
        return c == '[' ? this.readList() : this.readTypedValue();
    }

    /** readStruct */
    public CompoundTag m_129374_() throws CommandSyntaxException {
        this.expect('{');
        CompoundTag tag = new CompoundTag();
        this.reader.skipWhitespace();
        while (this.reader.canRead() && this.reader.peek() != '}') {
            int start = this.reader.getCursor();
            String key = this.readKey();
            if (key.isEmpty()) {
                this.reader.setCursor(start);
                throw f_129335_.createWithContext(this.reader);
            }
            this.expect(':');
            tag.m_128365_(key, this.m_129371_());
            if (!this.hasElementSeparator()) {
                break;
            }
            if (!this.reader.canRead()) {
                throw f_129335_.createWithContext(this.reader);
            }
        }
        this.expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        if (this.reader.canRead(3) && !StringReader.isQuotedStringStart(this.reader.peek(1)) && this.reader.peek(2) == ';') {
            return this.readArrayTag();
        }
        this.expect('[');
        this.reader.skipWhitespace();
        ListTag list = new ListTag();
        // Elements of any tag type go into one list here, whereas Minecraft throws a mixed-list
        // error when an element's type differs from the first one's.
        while (this.reader.canRead() && this.reader.peek() != ']') {
            list.add(this.m_129371_());
            if (!this.hasElementSeparator()) {
                break;
            }
        }
        this.expect(']');
        return list;
    }

    private Tag readArrayTag() throws CommandSyntaxException {
        this.expect('[');
        int start = this.reader.getCursor();
        char type = this.reader.read();
        this.reader.read();
        this.reader.skipWhitespace();
        List<Number> values = new ArrayList<>();
        while (this.reader.canRead() && this.reader.peek() != ']') {
            Tag tag = this.m_129371_();
            // Non-numeric elements are dropped silently and any numeric tag is accepted. Minecraft
            // throws a mixed-array error for an element whose type differs from the array's
            // element type.
            if (tag instanceof NumericTag n) {
                values.add(n.m_8103_());
            }
            if (!this.hasElementSeparator()) {
                break;
            }
        }
        this.expect(']');
        // The type letter is checked only after all elements are read, whereas Minecraft rejects
        // an unknown letter before reading any element.
        switch (type) {
            case 'B':
                return new ByteArrayTag(values);
            case 'L':
                return new LongArrayTag(values);
            case 'I':
                return new IntArrayTag(values);
            default:
                this.reader.setCursor(start);
                throw f_129339_.createWithContext(this.reader, String.valueOf(type));
        }
    }

    private boolean hasElementSeparator() {
        this.reader.skipWhitespace();
        if (this.reader.canRead() && this.reader.peek() == ',') {
            this.reader.skip();
            this.reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        this.reader.skipWhitespace();
        this.reader.expect(c);
    }
}
