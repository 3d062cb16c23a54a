// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.NbtIo (only what the mod uses).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    /** readCompressed(File) */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return m_128939_(in);
        }
    }

    /** readCompressed(InputStream) */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return m_128928_(data);
        }
    }

    /** writeCompressed(CompoundTag, File) */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            m_128947_(tag, out);
        }
    }

    /** writeCompressed(CompoundTag, OutputStream) */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            m_128941_(tag, data);
        }
    }

    /** read(DataInput) */
    public static CompoundTag m_128928_(DataInput input) throws IOException {
        Tag tag = readUnnamedTag(input, 0);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    /** write(CompoundTag, DataOutput) */
    public static void m_128941_(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    /** writeUnnamedTag */
    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.m_7060_());
        if (tag.m_7060_() != 0) {
            output.writeUTF("");
            tag.m_6434_(output);
        }
    }

    private static Tag readUnnamedTag(DataInput input, int depth) throws IOException {
        byte type = input.readByte();
        if (type == 0) {
            return EndTag.f_128534_;
        }
        input.readUTF();
        return readPayload(type, input, depth);
    }

    static Tag readPayload(byte type, DataInput input, int depth) throws IOException {
        if (depth > 512) {
            // Here this throws IOException, while Minecraft throws a RuntimeException for nesting
            // deeper than 512, so a caller that catches only IOException behaves differently.
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (type) {
            case Tag.TAG_END:
                return EndTag.f_128534_;
            case Tag.TAG_BYTE:
                return ByteTag.m_128266_(input.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.m_129258_(input.readShort());
            case Tag.TAG_INT:
                return IntTag.m_128679_(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.m_128882_(input.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.m_128566_(input.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.m_128500_(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[input.readInt()];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING:
                return StringTag.m_129297_(input.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = input.readInt();
                if (elementType == 0 && size > 0) {
                    // Here this throws IOException, while Minecraft throws a RuntimeException for
                    // a non-empty list with no element type.
                    throw new IOException("Missing type on ListTag");
                }
                List<Tag> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, input, depth + 1));
                }
                return new ListTag(list, elementType);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> map = new HashMap<>();
                byte t;
                while ((t = input.readByte()) != 0) {
                    String key = input.readUTF();
                    map.put(key, readPayload(t, input, depth + 1));
                }
                return new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[input.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = input.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[input.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = input.readLong();
                }
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }
}
