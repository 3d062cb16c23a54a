/*
 * Converts a text Component by turning it into its JSON text with Component.Serializer.m_130703_
 * and back with m_130701_. The bit form and NBT carry that text as a string, the data form carries
 * its UTF-8 bytes with a length prefix, and the JSON form carries the parsed tree. Reads from NBT
 * and JSON wrap the serializer's result with ofNullable, so a null comes back as an empty
 * Optional.
 */
package selnenor.vault.core.data.adapter.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import selnenor.vault.core.data.adapter.basic.NullableAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * A text component in its JSON form: as a JSON string in the binary forms and in NBT, as the JSON
 * tree in JSON.
 */
public class ComponentAdapter extends NullableAdapter<Component, Tag, JsonElement> {

    public ComponentAdapter(boolean nullable) {
        super(nullable);
    }

    @Override
    public ComponentAdapter asNullable() {
        return new ComponentAdapter(true);
    }

    @Override
    protected void writeBitsValue(Component value, BitBuffer buffer) {
        // The bit form stores the JSON text through BitBuffer's own string encoding.
        buffer.writeString(Component.Serializer.m_130703_(value));
    }

    @Override
    protected Component readBitsValue(BitBuffer buffer) {
        return Component.Serializer.m_130701_(buffer.readString());
    }

    @Override
    protected void writeDataValue(Component value, DataOutput data) throws IOException {
        // The prefix counts UTF-8 bytes, not characters, so a one-character string "é" writes the
        // length 2 followed by two bytes.
        byte[] bytes = Component.Serializer.m_130703_(value).getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    @Override
    protected Component readDataValue(DataInput data) throws IOException {
        // The length read here sizes the buffer directly. A negative value makes the array
        // allocation throw NegativeArraySizeException, and readFully fails if fewer bytes remain
        // than the prefix promised.
        byte[] bytes = new byte[data.readInt()];
        data.readFully(bytes);
        return Component.Serializer.m_130701_(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    protected Tag writeNbtValue(Component value) {
        return StringTag.m_129297_(Component.Serializer.m_130703_(value));
    }

    @Override
    protected Optional<Component> readNbtValue(Tag nbt) {
        // Only a StringTag is accepted, and its text must be component JSON. Any other tag type
        // gives an empty result.
        return nbt instanceof StringTag string ? Optional.ofNullable(Component.Serializer.m_130701_(string.m_7916_())) : Optional.empty();
    }

    @Override
    protected JsonElement writeJsonValue(Component value) {
        // Serializing to text and then parsing it back gives the same tree the string forms hold,
        // so all forms carry the same JSON content.
        return JsonParser.parseString(Component.Serializer.m_130703_(value));
    }

    @Override
    protected Optional<Component> readJsonValue(JsonElement json) {
        // m_130691_ reads the tree directly with no round trip through a string.
        return Optional.ofNullable(Component.Serializer.m_130691_(json));
    }
}
