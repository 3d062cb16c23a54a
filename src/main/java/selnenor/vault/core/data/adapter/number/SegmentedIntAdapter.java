package selnenor.vault.core.data.adapter.number;

import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An int written in segments of a few bits, each followed by a flag telling whether another
 * segment follows, so small values take few bits: with 7-bit segments 0 to 127 take 8 bits.
 * Values are zigzag-encoded first, so small negative values stay small too. The data form is the
 * same variable-length encoding with 7-bit groups per byte.
 */
public class SegmentedIntAdapter extends IntAdapter {

    protected final int segment;

    public SegmentedIntAdapter(int segment, boolean nullable) {
        super(nullable);
        this.segment = segment;
    }

    @Override
    public SegmentedIntAdapter asNullable() {
        return new SegmentedIntAdapter(this.segment, true);
    }

    protected int encode(int value) {
        return (value << 1) ^ (value >> 31);
    }

    protected int decode(int value) {
        return (value >>> 1) ^ -(value & 1);
    }

    @Override
    protected void writeBitsValue(Integer value, BitBuffer buffer) {
        int remaining = this.encode(value);

        while (true) {
            buffer.writeBits(remaining & ((1 << this.segment) - 1), this.segment);
            remaining >>>= this.segment;
            buffer.writeBoolean(remaining != 0);

            if (remaining == 0) {
                break;
            }
        }
    }

    @Override
    protected Integer readBitsValue(BitBuffer buffer) {
        int value = 0;
        int shift = 0;

        do {
            if (shift >= Integer.SIZE) {
                throw new IllegalStateException("Segmented int is too long");
            }

            value |= (int) buffer.readBits(this.segment) << shift;
            shift += this.segment;
        } while (buffer.readBoolean());

        return this.decode(value);
    }

    @Override
    protected void writeDataValue(Integer value, DataOutput data) throws IOException {
        int remaining = this.encode(value);

        while ((remaining & ~0x7F) != 0) {
            data.writeByte((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }

        data.writeByte(remaining);
    }

    @Override
    protected Integer readDataValue(DataInput data) throws IOException {
        int value = 0;
        int shift = 0;
        byte b;

        do {
            if (shift >= 35) {
                throw new IOException("Variable-length int is too long");
            }

            b = data.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);

        return this.decode(value);
    }
}
