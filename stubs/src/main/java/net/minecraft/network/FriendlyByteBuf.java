// Stand-in for Minecraft 1.18.2: net.minecraft.network.FriendlyByteBuf (only what the mod uses; a ByteBuf
// that delegates to the wrapped netty buffer, plus the host's typed read/write helpers).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import javax.annotation.Nullable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

public class FriendlyByteBuf extends ByteBuf {
    private static final int MAX_VARINT_SIZE = 5;
    private static final int MAX_VARLONG_SIZE = 10;
    public static final short MAX_STRING_LENGTH = Short.MAX_VALUE;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeCollection */
    public <T> void m_178352_(Collection<T> collection, BiConsumer<FriendlyByteBuf, T> writer) {
        this.m_130130_(collection.size());
        for (T t : collection) {
            writer.accept(this, t);
        }
    }

    /** readCollection */
    public <T, C extends Collection<T>> C m_178371_(IntFunction<C> factory, Function<FriendlyByteBuf, T> reader) {
        int size = this.m_130242_();
        C collection = factory.apply(size);
        for (int i = 0; i < size; i++) {
            collection.add(reader.apply(this));
        }
        return collection;
    }

    /** readList */
    public <T> List<T> m_178366_(Function<FriendlyByteBuf, T> reader) {
        return this.m_178371_(ArrayList::new, reader);
    }

    /** writeMap */
    public <K, V> void m_178355_(Map<K, V> map, BiConsumer<FriendlyByteBuf, K> keyWriter, BiConsumer<FriendlyByteBuf, V> valueWriter) {
        this.m_130130_(map.size());
        map.forEach((k, v) -> {
            keyWriter.accept(this, k);
            valueWriter.accept(this, v);
        });
    }

    /** readMap(factory, key, value) */
    public <K, V, M extends Map<K, V>> M m_178374_(IntFunction<M> factory, Function<FriendlyByteBuf, K> keyReader, Function<FriendlyByteBuf, V> valueReader) {
        int size = this.m_130242_();
        M map = factory.apply(size);
        for (int i = 0; i < size; i++) {
            K k = keyReader.apply(this);
            V v = valueReader.apply(this);
            map.put(k, v);
        }
        return map;
    }

    /** readMap(key, value) */
    public <K, V> Map<K, V> m_178368_(Function<FriendlyByteBuf, K> keyReader, Function<FriendlyByteBuf, V> valueReader) {
        return this.m_178374_(HashMap::new, keyReader, valueReader);
    }

    /** writeOptional */
    public <T> void m_182687_(Optional<T> optional, BiConsumer<FriendlyByteBuf, T> writer) {
        if (optional.isPresent()) {
            this.writeBoolean(true);
            writer.accept(this, optional.get());
        } else {
            this.writeBoolean(false);
        }
    }

    /** readOptional */
    public <T> Optional<T> m_182698_(Function<FriendlyByteBuf, T> reader) {
        return this.readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty();
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] array) {
        this.m_130130_(array.length);
        this.writeBytes(array);
        return this;
    }

    /** readByteArray */
    public byte[] m_130052_() {
        return this.m_130101_(this.readableBytes());
    }

    /** readByteArray(maxLength) */
    public byte[] m_130101_(int maxLength) {
        int len = this.m_130242_();
        if (len > maxLength) {
            // Minecraft throws a DecoderException for an oversized length. This stub throws
            // IllegalStateException instead, as it does at the other read-side length checks
            // below.
            throw new IllegalStateException("ByteArray with size " + len + " is bigger than allowed " + maxLength);
        }
        byte[] array = new byte[len];
        this.readBytes(array);
        return array;
    }

    /** writeVarIntArray */
    public FriendlyByteBuf m_130089_(int[] array) {
        this.m_130130_(array.length);
        for (int v : array) {
            this.m_130130_(v);
        }
        return this;
    }

    /** readVarIntArray */
    public int[] m_130100_() {
        return this.m_130116_(this.readableBytes());
    }

    /** readVarIntArray(maxLength) */
    public int[] m_130116_(int maxLength) {
        int len = this.m_130242_();
        if (len > maxLength) {
            throw new IllegalStateException("VarIntArray with size " + len + " is bigger than allowed " + maxLength);
        }
        int[] array = new int[len];
        for (int i = 0; i < len; i++) {
            array[i] = this.m_130242_();
        }
        return array;
    }

    /** writeLongArray */
    public FriendlyByteBuf m_130091_(long[] array) {
        this.m_130130_(array.length);
        for (long v : array) {
            this.writeLong(v);
        }
        return this;
    }

    /** readLongArray */
    public long[] m_178381_() {
        int len = this.m_130242_();
        if (len > this.readableBytes() / 8) {
            throw new IllegalStateException("LongArray with size " + len + " is bigger than allowed " + this.readableBytes() / 8);
        }
        long[] array = new long[len];
        for (int i = 0; i < len; i++) {
            array[i] = this.readLong();
        }
        return array;
    }

    /** readBlockPos */
    public BlockPos m_130135_() {
        return BlockPos.m_122022_(this.readLong());
    }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        this.writeLong(pos.m_121878_());
        return this;
    }

    /** readComponent */
    public Component m_130238_() {
        return Component.Serializer.m_130701_(this.m_130136_(262144));
    }

    /** writeComponent */
    public FriendlyByteBuf m_130083_(Component component) {
        return this.m_130072_(Component.Serializer.m_130703_(component), 262144);
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[this.m_130242_()];
    }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return this.m_130130_(value.ordinal());
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = this.readByte();
            value |= (b & 0x7F) << shift++ * 7;
            if (shift > MAX_VARINT_SIZE) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((b & 0x80) == 0x80);
        return value;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = this.readByte();
            value |= (long) (b & 0x7F) << shift++ * 7;
            if (shift > MAX_VARLONG_SIZE) {
                throw new RuntimeException("VarLong too big");
            }
        } while ((b & 0x80) == 0x80);
        return value;
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        this.writeLong(uuid.getMostSignificantBits());
        this.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(this.readLong(), this.readLong());
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            this.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        this.writeByte(value);
        return this;
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            this.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        this.writeByte((int) value);
        return this;
    }

    /** writeNbt */
    public FriendlyByteBuf m_130079_(@Nullable CompoundTag tag) {
        if (tag == null) {
            this.writeByte(0);
        } else {
            try {
                NbtIo.m_128941_(tag, new io.netty.buffer.ByteBufOutputStream(this));
            } catch (IOException e) {
                // Minecraft wraps the IOException in an EncoderException, not an
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /** readNbt */
    @Nullable
    public CompoundTag m_130260_() {
        int start = this.readerIndex();
        byte type = this.readByte();
        if (type == 0) {
            return null;
        }
        this.readerIndex(start);
        try {
            // No size limit applies here. Minecraft reads through an NbtAccounter capped at
            // 2097152 bytes and fails on larger tags, and it wraps IOException in an
            // EncoderException.
            return NbtIo.m_128928_(new io.netty.buffer.ByteBufInputStream(this));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** readUtf */
    public String m_130277_() {
        return this.m_130136_(MAX_STRING_LENGTH);
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int byteLength = this.m_130242_();
        if (byteLength > maxLength * 4) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxLength * 4 + ")");
        }
        if (byteLength < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String s = this.toString(this.readerIndex(), byteLength, StandardCharsets.UTF_8);
        this.readerIndex(this.readerIndex() + byteLength);
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String text) {
        return this.m_130072_(text, MAX_STRING_LENGTH);
    }

    /** writeUtf(maxLength) */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            // Minecraft throws an EncoderException for an oversized string rather than an
            // IllegalStateException.
            throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        this.m_130130_(bytes.length);
        this.writeBytes(bytes);
        return this;
    }

    /** writeItem: the stack's full save tag (null for empty) */
    public FriendlyByteBuf m_130055_(net.minecraft.world.item.ItemStack stack) {
        // This is not Minecraft's format. Minecraft writes a present flag, the item's numeric id
        // and a count byte, then only the share tag rather than the full save tag.
        return this.m_130079_(stack.m_41619_() ? null : stack.m_41739_(new CompoundTag()));
    }

    /** readItem */
    public net.minecraft.world.item.ItemStack m_130267_() {
        CompoundTag tag = this.m_130260_();
        // Reads only the format written by this stub's writeItem: an NBT compound, where a zero
        // tag byte gives the empty stack.
        return tag == null ? net.minecraft.world.item.ItemStack.f_41583_ : net.minecraft.world.item.ItemStack.m_41712_(tag);
    }

    /** writeRegistryId (Forge): the entry's registry, then the entry's name in it */
    public <T extends net.minecraftforge.registries.IForgeRegistryEntry<T>> void writeRegistryId(T entry) {
        // Forge checks that the entry is non-null, that its registry exists and that the registry
        // contains it, then writes the registry name followed by the entry's integer id as a
        // VarInt. This stub skips the checks and writes the entry's name instead.
        net.minecraftforge.registries.ForgeRegistry<T> registry = net.minecraftforge.registries.RegistryManager.ACTIVE.getRegistry(entry.getRegistryType());
        this.m_130085_(registry.getRegistryName());
        this.m_130085_(registry.getKey(entry));
    }

    /** readRegistryId (Forge) */
    @SuppressWarnings("unchecked")
    public <T extends net.minecraftforge.registries.IForgeRegistryEntry<T>> T readRegistryId() {
        net.minecraftforge.registries.ForgeRegistry<T> registry = net.minecraftforge.registries.RegistryManager.ACTIVE.getRegistry(this.m_130281_());
        // Reads a second resource location as the entry's name, whereas Forge reads a VarInt id
        // here.
        return registry.getValue(this.m_130281_());
    }

    /** readResourceLocation */
    public ResourceLocation m_130281_() {
        return new ResourceLocation(this.m_130136_(MAX_STRING_LENGTH));
    }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation location) {
        this.m_130070_(location.toString());
        return this;
    }

    @Override
    public boolean equals(java.lang.Object other) {
        return this.source.equals(other);
    }

    @Override
    public java.lang.String toString(int index, int length, java.nio.charset.Charset charset) {
        return this.source.toString(index, length, charset);
    }

    @Override
    public java.lang.String toString(java.nio.charset.Charset charset) {
        return this.source.toString(charset);
    }

    @Override
    public java.lang.String toString() {
        return this.source.toString();
    }

    @Override
    public int hashCode() {
        return this.source.hashCode();
    }

    @Override
    public int compareTo(io.netty.buffer.ByteBuf buffer) {
        return this.source.compareTo(buffer);
    }

    @Override
    public int indexOf(int fromIndex, int toIndex, byte value) {
        return this.source.indexOf(fromIndex, toIndex, value);
    }

    @Override
    public boolean getBoolean(int index) {
        return this.source.getBoolean(index);
    }

    @Override
    public byte getByte(int index) {
        return this.source.getByte(index);
    }

    @Override
    public short getShort(int index) {
        return this.source.getShort(index);
    }

    @Override
    public char getChar(int index) {
        return this.source.getChar(index);
    }

    @Override
    public int getInt(int index) {
        return this.source.getInt(index);
    }

    @Override
    public long getLong(int index) {
        return this.source.getLong(index);
    }

    @Override
    public float getFloat(int index) {
        return this.source.getFloat(index);
    }

    @Override
    public double getDouble(int index) {
        return this.source.getDouble(index);
    }

    @Override
    public FriendlyByteBuf clear() {
        this.source.clear();
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst) {
        this.source.getBytes(index, dst);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int length) {
        this.source.getBytes(index, dst, length);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int dstIndex, int length) {
        this.source.getBytes(index, dst, dstIndex, length);
        return this;
    }

    @Override
    public int getBytes(int index, java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException {
        return this.source.getBytes(index, out, position, length);
    }

    @Override
    public int getBytes(int index, java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException {
        return this.source.getBytes(index, out, length);
    }

    @Override
    public FriendlyByteBuf getBytes(int index, java.io.OutputStream out, int length) throws java.io.IOException {
        this.source.getBytes(index, out, length);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int index, byte[] dst) {
        this.source.getBytes(index, dst);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) {
        this.source.getBytes(index, dst, dstIndex, length);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int index, java.nio.ByteBuffer dst) {
        this.source.getBytes(index, dst);
        return this;
    }

    @Override
    public boolean isDirect() {
        return this.source.isDirect();
    }

    @Override
    public boolean hasArray() {
        return this.source.hasArray();
    }

    @Override
    public byte[] array() {
        return this.source.array();
    }

    @Override
    public int arrayOffset() {
        return this.source.arrayOffset();
    }

    @Override
    public FriendlyByteBuf writeInt(int value) {
        this.source.writeInt(value);
        return this;
    }

    @Override
    public int readInt() {
        return this.source.readInt();
    }

    @Override
    public FriendlyByteBuf setBoolean(int index, boolean value) {
        this.source.setBoolean(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setByte(int index, int value) {
        this.source.setByte(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setChar(int index, int value) {
        this.source.setChar(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setShort(int index, int value) {
        this.source.setShort(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setInt(int index, int value) {
        this.source.setInt(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setLong(int index, long value) {
        this.source.setLong(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloat(int index, float value) {
        this.source.setFloat(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setDouble(int index, double value) {
        this.source.setDouble(index, value);
        return this;
    }

    @Override
    public io.netty.buffer.ByteBuf copy() {
        return this.source.copy();
    }

    @Override
    public io.netty.buffer.ByteBuf copy(int index, int length) {
        return this.source.copy(index, length);
    }

    @Override
    public io.netty.buffer.ByteBuf unwrap() {
        return this.source.unwrap();
    }

    @Override
    public FriendlyByteBuf capacity(int newCapacity) {
        this.source.capacity(newCapacity);
        return this;
    }

    @Override
    public int capacity() {
        return this.source.capacity();
    }

    @Override
    public boolean isReadOnly() {
        return this.source.isReadOnly();
    }

    @Override
    public io.netty.buffer.ByteBuf slice(int index, int length) {
        return this.source.slice(index, length);
    }

    @Override
    public io.netty.buffer.ByteBuf slice() {
        return this.source.slice();
    }

    @Override
    public io.netty.buffer.ByteBuf duplicate() {
        return this.source.duplicate();
    }

    @Override
    public io.netty.buffer.ByteBuf order(java.nio.ByteOrder endianness) {
        return this.source.order(endianness);
    }

    @Override
    public java.nio.ByteOrder order() {
        return this.source.order();
    }

    @Override
    public FriendlyByteBuf readBytes(io.netty.buffer.ByteBuf dst, int dstIndex, int length) {
        this.source.readBytes(dst, dstIndex, length);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] dst) {
        this.source.readBytes(dst);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] dst, int dstIndex, int length) {
        this.source.readBytes(dst, dstIndex, length);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(java.nio.ByteBuffer dst) {
        this.source.readBytes(dst);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(io.netty.buffer.ByteBuf dst) {
        this.source.readBytes(dst);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(java.io.OutputStream out, int length) throws java.io.IOException {
        this.source.readBytes(out, length);
        return this;
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException {
        return this.source.readBytes(out, length);
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException {
        return this.source.readBytes(out, position, length);
    }

    @Override
    public io.netty.buffer.ByteBuf readBytes(int length) {
        return this.source.readBytes(length);
    }

    @Override
    public FriendlyByteBuf readBytes(io.netty.buffer.ByteBuf dst, int length) {
        this.source.readBytes(dst, length);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(java.nio.ByteBuffer src) {
        this.source.writeBytes(src);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] src, int srcIndex, int length) {
        this.source.writeBytes(src, srcIndex, length);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf src) {
        this.source.writeBytes(src);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf src, int srcIndex, int length) {
        this.source.writeBytes(src, srcIndex, length);
        return this;
    }

    @Override
    public int writeBytes(java.io.InputStream in, int length) throws java.io.IOException {
        return this.source.writeBytes(in, length);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException {
        return this.source.writeBytes(in, length);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException {
        return this.source.writeBytes(in, position, length);
    }

    @Override
    public FriendlyByteBuf writeBytes(io.netty.buffer.ByteBuf src, int length) {
        this.source.writeBytes(src, length);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] src) {
        this.source.writeBytes(src);
        return this;
    }

    @Override
    public FriendlyByteBuf writeChar(int value) {
        this.source.writeChar(value);
        return this;
    }

    @Override
    public char readChar() {
        return this.source.readChar();
    }

    @Override
    public FriendlyByteBuf writeFloat(float value) {
        this.source.writeFloat(value);
        return this;
    }

    @Override
    public float readFloat() {
        return this.source.readFloat();
    }

    @Override
    public FriendlyByteBuf skipBytes(int length) {
        this.source.skipBytes(length);
        return this;
    }

    @Override
    public boolean readBoolean() {
        return this.source.readBoolean();
    }

    @Override
    public byte readByte() {
        return this.source.readByte();
    }

    @Override
    public short readUnsignedByte() {
        return this.source.readUnsignedByte();
    }

    @Override
    public short readShort() {
        return this.source.readShort();
    }

    @Override
    public int readUnsignedShort() {
        return this.source.readUnsignedShort();
    }

    @Override
    public long readLong() {
        return this.source.readLong();
    }

    @Override
    public double readDouble() {
        return this.source.readDouble();
    }

    @Override
    public FriendlyByteBuf writeBoolean(boolean value) {
        this.source.writeBoolean(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int value) {
        this.source.writeByte(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int value) {
        this.source.writeShort(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long value) {
        this.source.writeLong(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeDouble(double value) {
        this.source.writeDouble(value);
        return this;
    }

    @Override
    public boolean isReadable(int size) {
        return this.source.isReadable(size);
    }

    @Override
    public boolean isReadable() {
        return this.source.isReadable();
    }

    @Override
    public boolean isWritable() {
        return this.source.isWritable();
    }

    @Override
    public boolean isWritable(int size) {
        return this.source.isWritable(size);
    }

    @Override
    public FriendlyByteBuf setIndex(int readerIndex, int writerIndex) {
        this.source.setIndex(readerIndex, writerIndex);
        return this;
    }

    @Override
    public int maxCapacity() {
        return this.source.maxCapacity();
    }

    @Override
    public io.netty.buffer.ByteBufAllocator alloc() {
        return this.source.alloc();
    }

    @Override
    public FriendlyByteBuf readerIndex(int readerIndex) {
        this.source.readerIndex(readerIndex);
        return this;
    }

    @Override
    public int readerIndex() {
        return this.source.readerIndex();
    }

    @Override
    public FriendlyByteBuf writerIndex(int value) {
        this.source.writerIndex(value);
        return this;
    }

    @Override
    public int writerIndex() {
        return this.source.writerIndex();
    }

    @Override
    public int readableBytes() {
        return this.source.readableBytes();
    }

    @Override
    public int writableBytes() {
        return this.source.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return this.source.maxWritableBytes();
    }

    @Override
    public int maxFastWritableBytes() {
        return this.source.maxFastWritableBytes();
    }

    @Override
    public FriendlyByteBuf markReaderIndex() {
        this.source.markReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetReaderIndex() {
        this.source.resetReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf markWriterIndex() {
        this.source.markWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetWriterIndex() {
        this.source.resetWriterIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf discardReadBytes() {
        this.source.discardReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf discardSomeReadBytes() {
        this.source.discardSomeReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf ensureWritable(int minWritableBytes) {
        this.source.ensureWritable(minWritableBytes);
        return this;
    }

    @Override
    public int ensureWritable(int minWritableBytes, boolean force) {
        return this.source.ensureWritable(minWritableBytes, force);
    }

    @Override
    public short getUnsignedByte(int index) {
        return this.source.getUnsignedByte(index);
    }

    @Override
    public short getShortLE(int index) {
        return this.source.getShortLE(index);
    }

    @Override
    public int getUnsignedShort(int index) {
        return this.source.getUnsignedShort(index);
    }

    @Override
    public int getUnsignedShortLE(int index) {
        return this.source.getUnsignedShortLE(index);
    }

    @Override
    public int getMedium(int index) {
        return this.source.getMedium(index);
    }

    @Override
    public int getMediumLE(int index) {
        return this.source.getMediumLE(index);
    }

    @Override
    public int getUnsignedMedium(int index) {
        return this.source.getUnsignedMedium(index);
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice(int index, int length) {
        return this.source.retainedSlice(index, length);
    }

    @Override
    public io.netty.buffer.ByteBuf retainedSlice() {
        return this.source.retainedSlice();
    }

    @Override
    public io.netty.buffer.ByteBuf retainedDuplicate() {
        return this.source.retainedDuplicate();
    }

    @Override
    public io.netty.buffer.ByteBuf readSlice(int length) {
        return this.source.readSlice(length);
    }

    @Override
    public io.netty.buffer.ByteBuf readRetainedSlice(int length) {
        return this.source.readRetainedSlice(length);
    }

    @Override
    public io.netty.buffer.ByteBuf asReadOnly() {
        return this.source.asReadOnly();
    }

    @Override
    public int getUnsignedMediumLE(int index) {
        return this.source.getUnsignedMediumLE(index);
    }

    @Override
    public int getIntLE(int index) {
        return this.source.getIntLE(index);
    }

    @Override
    public long getUnsignedInt(int index) {
        return this.source.getUnsignedInt(index);
    }

    @Override
    public long getUnsignedIntLE(int index) {
        return this.source.getUnsignedIntLE(index);
    }

    @Override
    public long getLongLE(int index) {
        return this.source.getLongLE(index);
    }

    @Override
    public float getFloatLE(int index) {
        return this.source.getFloatLE(index);
    }

    @Override
    public double getDoubleLE(int index) {
        return this.source.getDoubleLE(index);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int index, int length, java.nio.charset.Charset charset) {
        return this.source.getCharSequence(index, length, charset);
    }

    @Override
    public FriendlyByteBuf setShortLE(int index, int value) {
        this.source.setShortLE(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setMedium(int index, int value) {
        this.source.setMedium(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setMediumLE(int index, int value) {
        this.source.setMediumLE(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setIntLE(int index, int value) {
        this.source.setIntLE(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setLongLE(int index, long value) {
        this.source.setLongLE(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloatLE(int index, float value) {
        this.source.setFloatLE(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setDoubleLE(int index, double value) {
        this.source.setDoubleLE(index, value);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int index, byte[] src, int srcIndex, int length) {
        this.source.setBytes(index, src, srcIndex, length);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int index, java.nio.ByteBuffer src) {
        this.source.setBytes(index, src);
        return this;
    }

    @Override
    public int setBytes(int index, java.io.InputStream in, int length) throws java.io.IOException {
        return this.source.setBytes(index, in, length);
    }

    @Override
    public int setBytes(int index, java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException {
        return this.source.setBytes(index, in, length);
    }

    @Override
    public FriendlyByteBuf setBytes(int index, byte[] src) {
        this.source.setBytes(index, src);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int length) {
        this.source.setBytes(index, src, length);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int srcIndex, int length) {
        this.source.setBytes(index, src, srcIndex, length);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int index, io.netty.buffer.ByteBuf src) {
        this.source.setBytes(index, src);
        return this;
    }

    @Override
    public int setBytes(int index, java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException {
        return this.source.setBytes(index, in, position, length);
    }

    @Override
    public FriendlyByteBuf setZero(int index, int length) {
        this.source.setZero(index, length);
        return this;
    }

    @Override
    public int setCharSequence(int index, java.lang.CharSequence sequence, java.nio.charset.Charset charset) {
        return this.source.setCharSequence(index, sequence, charset);
    }

    @Override
    public short readShortLE() {
        return this.source.readShortLE();
    }

    @Override
    public int readUnsignedShortLE() {
        return this.source.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return this.source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return this.source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return this.source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return this.source.readUnsignedMediumLE();
    }

    @Override
    public int readIntLE() {
        return this.source.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return this.source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return this.source.readUnsignedIntLE();
    }

    @Override
    public long readLongLE() {
        return this.source.readLongLE();
    }

    @Override
    public float readFloatLE() {
        return this.source.readFloatLE();
    }

    @Override
    public double readDoubleLE() {
        return this.source.readDoubleLE();
    }

    @Override
    public java.lang.CharSequence readCharSequence(int length, java.nio.charset.Charset charset) {
        return this.source.readCharSequence(length, charset);
    }

    @Override
    public FriendlyByteBuf writeShortLE(int value) {
        this.source.writeShortLE(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMedium(int value) {
        this.source.writeMedium(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMediumLE(int value) {
        this.source.writeMediumLE(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeIntLE(int value) {
        this.source.writeIntLE(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLongLE(long value) {
        this.source.writeLongLE(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloatLE(float value) {
        this.source.writeFloatLE(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeDoubleLE(double value) {
        this.source.writeDoubleLE(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeZero(int length) {
        this.source.writeZero(length);
        return this;
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence sequence, java.nio.charset.Charset charset) {
        return this.source.writeCharSequence(sequence, charset);
    }

    @Override
    public int bytesBefore(byte value) {
        return this.source.bytesBefore(value);
    }

    @Override
    public int bytesBefore(int index, int length, byte value) {
        return this.source.bytesBefore(index, length, value);
    }

    @Override
    public int bytesBefore(int length, byte value) {
        return this.source.bytesBefore(length, value);
    }

    @Override
    public int forEachByte(int index, int length, io.netty.util.ByteProcessor processor) {
        return this.source.forEachByte(index, length, processor);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor processor) {
        return this.source.forEachByte(processor);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor processor) {
        return this.source.forEachByteDesc(processor);
    }

    @Override
    public int forEachByteDesc(int index, int length, io.netty.util.ByteProcessor processor) {
        return this.source.forEachByteDesc(index, length, processor);
    }

    @Override
    public int nioBufferCount() {
        return this.source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int index, int length) {
        return this.source.nioBuffer(index, length);
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return this.source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int index, int length) {
        return this.source.internalNioBuffer(index, length);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int index, int length) {
        return this.source.nioBuffers(index, length);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return this.source.nioBuffers();
    }

    @Override
    public boolean hasMemoryAddress() {
        return this.source.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return this.source.memoryAddress();
    }

    @Override
    public boolean isContiguous() {
        return this.source.isContiguous();
    }

    @Override
    public FriendlyByteBuf retain(int increment) {
        this.source.retain(increment);
        return this;
    }

    @Override
    public FriendlyByteBuf retain() {
        this.source.retain();
        return this;
    }

    @Override
    public FriendlyByteBuf touch() {
        this.source.touch();
        return this;
    }

    @Override
    public FriendlyByteBuf touch(java.lang.Object hint) {
        this.source.touch(hint);
        return this;
    }

    @Override
    public boolean release(int decrement) {
        return this.source.release(decrement);
    }

    @Override
    public boolean release() {
        return this.source.release();
    }

    @Override
    public int refCnt() {
        return this.source.refCnt();
    }

}
