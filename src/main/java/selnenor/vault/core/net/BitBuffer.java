package selnenor.vault.core.net;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.resources.ResourceLocation;

/**
 * A buffer written and read bit by bit. Every value takes exactly as many bits as its type needs
 * (a boolean is one bit), so packed data such as vault syncs stay small. Readers must read the
 * same types in the same order as the writer wrote them.
 */
public abstract class BitBuffer {

    /**
     * Writes the low {@code bits} bits of value (1 to 64).
     */
    public abstract void writeBits(long value, int bits);

    /**
     * Reads {@code bits} bits (1 to 64) as the low bits of a long.
     */
    public abstract long readBits(int bits);

    /**
     * The current bit position.
     */
    public abstract int getPosition();

    public abstract void setPosition(int position);

    /**
     * Bits left to read before the written end, or Integer.MAX_VALUE when the buffer has no known
     * end.
     */
    public int remainingBits() {
        return Integer.MAX_VALUE;
    }

    /**
     * Whole bytes left to read.
     */
    public int readableBytes() {
        int bits = this.remainingBits();
        return bits == Integer.MAX_VALUE ? Integer.MAX_VALUE : bits / 8;
    }

    /**
     * A safe initial capacity for a collection that claims to hold {@code count} elements: each
     * element takes at least one bit, so a count larger than what is left cannot be real.
     */
    public int capacityHintFor(int count) {
        return Math.max(0, Math.min(count, this.remainingBits()));
    }

    public void writeBoolean(boolean value) {
        this.writeBits(value ? 1L : 0L, 1);
    }

    public boolean readBoolean() {
        return this.readBits(1) != 0L;
    }

    public void writeByte(byte value) {
        this.writeBits(value, Byte.SIZE);
    }

    public byte readByte() {
        return (byte) this.readBits(Byte.SIZE);
    }

    public void writeShort(short value) {
        this.writeBits(value, Short.SIZE);
    }

    public short readShort() {
        return (short) this.readBits(Short.SIZE);
    }

    public void writeInt(int value) {
        this.writeBits(value, Integer.SIZE);
    }

    public int readInt() {
        return (int) this.readBits(Integer.SIZE);
    }

    public void writeLong(long value) {
        this.writeBits(value, Long.SIZE);
    }

    public long readLong() {
        return this.readBits(Long.SIZE);
    }

    public void writeFloat(float value) {
        this.writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(this.readInt());
    }

    public void writeDouble(double value) {
        this.writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(this.readLong());
    }

    public void writeUUID(UUID value) {
        this.writeLong(value.getMostSignificantBits());
        this.writeLong(value.getLeastSignificantBits());
    }

    public UUID readUUID() {
        long most = this.readLong();
        long least = this.readLong();
        return new UUID(most, least);
    }

    /**
     * A length in 32 bits, then each UTF-8 byte in 8 bits.
     */
    public void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        this.writeInt(bytes.length);

        for (byte b : bytes) {
            this.writeByte(b);
        }
    }

    public String readString() {
        int length = this.readInt();

        if (length < 0 || (long) length * 8 > this.remainingBits()) {
            throw new IllegalStateException("String length " + length + " is past the end of the buffer");
        }

        byte[] bytes = new byte[length];

        for (int i = 0; i < length; i++) {
            bytes[i] = this.readByte();
        }

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Identifiers in the minecraft namespace are written by path only, like their text form.
     */
    public void writeIdentifier(ResourceLocation id) {
        this.writeString(id.m_135827_().equals("minecraft") ? id.m_135815_() : id.toString());
    }

    public ResourceLocation readIdentifier() {
        return new ResourceLocation(this.readString());
    }

    public <E extends Enum<E>> void writeEnum(E value) {
        this.writeInt(value.ordinal());
    }

    public <E extends Enum<E>> E readEnum(Class<E> type) {
        int ordinal = this.readInt();
        E[] constants = type.getEnumConstants();

        if (ordinal < 0 || ordinal >= constants.length) {
            throw new IllegalStateException("Invalid ordinal " + ordinal + " for " + type.getSimpleName());
        }

        return constants[ordinal];
    }

    /**
     * The size in 32 bits, then each element through writer.
     */
    public <T> void writeCollection(Collection<T> collection, BiConsumer<T, BitBuffer> writer) {
        this.writeInt(collection.size());

        for (T element : collection) {
            writer.accept(element, this);
        }
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> constructor, Function<BitBuffer, T> reader) {
        int size = this.readInt();

        if (size < 0) {
            throw new IllegalStateException("Negative collection size " + size);
        }

        C collection = constructor.apply(this.capacityHintFor(size));

        for (int i = 0; i < size; i++) {
            collection.add(reader.apply(this));
        }

        return collection;
    }
}
