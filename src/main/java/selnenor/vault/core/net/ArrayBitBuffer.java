package selnenor.vault.core.net;

import java.util.Arrays;

/**
 * A BitBuffer over a growable long array, filled from the lowest bit of each long upwards. Its
 * content travels as the long[] of toLongArray(), for example in packets and saved snapshots.
 */
public class ArrayBitBuffer extends BitBuffer {

    private long[] data;
    /**
     * Bits written so far (the end of the data).
     */
    private int size;
    private int position;
    /**
     * When set, reading past the written end throws instead of yielding zero bits.
     */
    private final boolean failPastEnd;

    protected ArrayBitBuffer(long[] data, int size, int position, boolean failPastEnd) {
        this.data = data;
        this.size = size;
        this.position = position;
        this.failPastEnd = failPastEnd;
    }

    public static ArrayBitBuffer empty() {
        return new ArrayBitBuffer(new long[8], 0, 0, false);
    }

    /**
     * Reads (and writes) over the given array, starting at bit position. The array is used as
     * is, not copied.
     */
    public static ArrayBitBuffer backing(long[] data, int position) {
        return new ArrayBitBuffer(data, data.length * Long.SIZE, position, false);
    }

    /**
     * Like backing, but a read past the end of the array throws, so truncated data is noticed.
     */
    public static ArrayBitBuffer backingFailingPastEnd(long[] data, int position) {
        return new ArrayBitBuffer(data, data.length * Long.SIZE, position, true);
    }

    private void ensureCapacity(int bits) {
        int longs = (bits + Long.SIZE - 1) / Long.SIZE;

        if (longs > this.data.length) {
            this.data = Arrays.copyOf(this.data, Math.max(longs, this.data.length * 2));
        }
    }

    @Override
    public void writeBits(long value, int bits) {
        if (bits <= 0 || bits > Long.SIZE) {
            throw new IllegalArgumentException("Cannot write " + bits + " bits");
        }

        if (bits < Long.SIZE) {
            value &= (1L << bits) - 1;
        }

        this.ensureCapacity(this.position + bits);
        int index = this.position / Long.SIZE;
        int offset = this.position % Long.SIZE;
        long lowMask = bits == Long.SIZE ? -1L : (1L << bits) - 1;
        this.data[index] = (this.data[index] & ~(lowMask << offset)) | (value << offset);

        int written = Long.SIZE - offset;

        if (written < bits) {
            long highMask = (1L << (bits - written)) - 1;
            this.data[index + 1] = (this.data[index + 1] & ~highMask) | (value >>> written);
        }

        this.position += bits;
        this.size = Math.max(this.size, this.position);
    }

    @Override
    public long readBits(int bits) {
        if (bits <= 0 || bits > Long.SIZE) {
            throw new IllegalArgumentException("Cannot read " + bits + " bits");
        }

        if (this.position + bits > this.data.length * Long.SIZE) {
            if (this.failPastEnd) {
                throw new IllegalStateException("Read of " + bits + " bits at " + this.position + " is past the end (" + this.data.length * Long.SIZE + ")");
            }

            this.ensureCapacity(this.position + bits);
        }

        int index = this.position / Long.SIZE;
        int offset = this.position % Long.SIZE;
        long value = this.data[index] >>> offset;
        int read = Long.SIZE - offset;

        if (read < bits) {
            value |= this.data[index + 1] << read;
        }

        this.position += bits;
        return bits == Long.SIZE ? value : value & ((1L << bits) - 1);
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int remainingBits() {
        return Math.max(0, this.size - this.position);
    }

    /**
     * The written bits, in as many longs as they need.
     */
    public long[] toLongArray() {
        return Arrays.copyOf(this.data, (this.size + Long.SIZE - 1) / Long.SIZE);
    }
}
