// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.ChunkPos (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    public static long m_45589_(int x, int z) {
        return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
    }

    public long m_45588_() {
        return m_45589_(this.f_45578_, this.f_45579_);
    }

    public static long m_151388_(BlockPos pos) {
        return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public int m_45604_() {
        return this.f_45578_ << 4;
    }

    public int m_45605_() {
        return this.f_45579_ << 4;
    }

    public int m_45608_() {
        return (this.f_45578_ << 4) + 15;
    }

    public int m_45609_() {
        return (this.f_45579_ << 4) + 15;
    }

    public BlockPos m_45615_() {
        return new BlockPos(this.m_45604_(), 0, this.m_45605_());
    }

    public int m_45594_(ChunkPos other) {
        return Math.max(Math.abs(this.f_45578_ - other.f_45578_), Math.abs(this.f_45579_ - other.f_45579_));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ChunkPos other && other.f_45578_ == this.f_45578_ && other.f_45579_ == this.f_45579_;
    }

    @Override
    public int hashCode() {
        return 1664525 * this.f_45578_ + 1013904223 ^ 1664525 * (this.f_45579_ ^ -559038737) + 1013904223;
    }

    @Override
    public String toString() {
        return "[" + this.f_45578_ + ", " + this.f_45579_ + "]";
    }
}
