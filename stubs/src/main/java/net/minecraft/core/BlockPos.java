// Stand-in for Minecraft 1.18.2: net.minecraft.core.BlockPos (only what the mod uses).
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private static final int PACKED_X_LENGTH = 26;
    private static final int PACKED_Z_LENGTH = 26;
    private static final int PACKED_Y_LENGTH = 12;
    private static final long PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(double x, double y, double z) {
        super(x, y, z);
    }

    public BlockPos(Vec3 vec) {
        this(vec.f_82479_, vec.f_82480_, vec.f_82481_);
    }

    public BlockPos(Position pos) {
        this(pos.m_7096_(), pos.m_7098_(), pos.m_7094_());
    }

    public BlockPos(Vec3i vec) {
        this(vec.m_123341_(), vec.m_123342_(), vec.m_123343_());
    }

    /** getX(long) */
    public static int m_121983_(long packed) {
        return (int) (packed << 64 - X_OFFSET - PACKED_X_LENGTH >> 64 - PACKED_X_LENGTH);
    }

    /** getY(long) */
    public static int m_122008_(long packed) {
        return (int) (packed << 64 - PACKED_Y_LENGTH >> 64 - PACKED_Y_LENGTH);
    }

    /** getZ(long) */
    public static int m_122015_(long packed) {
        return (int) (packed << 64 - Z_OFFSET - PACKED_Z_LENGTH >> 64 - PACKED_Z_LENGTH);
    }

    /** of(long) */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed));
    }

    /** asLong */
    public long m_121878_() {
        return m_121882_(this.m_123341_(), this.m_123342_(), this.m_123343_());
    }

    /** asLong(x, y, z) */
    public static long m_121882_(int x, int y, int z) {
        long l = 0L;
        l |= ((long) x & PACKED_X_MASK) << X_OFFSET;
        l |= ((long) y & PACKED_Y_MASK);
        return l | ((long) z & PACKED_Z_MASK) << Z_OFFSET;
    }

    /** offset(x, y, z), as some callers name it */
    public BlockPos offset(int dx, int dy, int dz) {
        return this.m_142082_(dx, dy, dz);
    }

    /** offset(double, double, double) */
    public BlockPos m_142022_(double dx, double dy, double dz) {
        return dx == 0.0 && dy == 0.0 && dz == 0.0 ? this : new BlockPos(this.m_123341_() + dx, this.m_123342_() + dy, this.m_123343_() + dz);
    }

    @Override
    public BlockPos m_142082_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(this.m_123341_() + dx, this.m_123342_() + dy, this.m_123343_() + dz);
    }

    @Override
    public BlockPos m_141952_(Vec3i other) {
        return this.m_142082_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    @Override
    public BlockPos m_141950_(Vec3i other) {
        return this.m_142082_(-other.m_123341_(), -other.m_123342_(), -other.m_123343_());
    }

    @Override
    public BlockPos m_142393_(int factor) {
        return factor == 1 ? this : new BlockPos(this.m_123341_() * factor, this.m_123342_() * factor, this.m_123343_() * factor);
    }

    @Override
    public BlockPos m_7494_() {
        return this.m_142300_(Direction.UP);
    }

    @Override
    public BlockPos m_6630_(int n) {
        return this.m_5484_(Direction.UP, n);
    }

    @Override
    public BlockPos m_7495_() {
        return this.m_142300_(Direction.DOWN);
    }

    @Override
    public BlockPos m_6625_(int n) {
        return this.m_5484_(Direction.DOWN, n);
    }

    /** north */
    public BlockPos m_142127_() {
        return this.m_142300_(Direction.NORTH);
    }

    /** south */
    public BlockPos m_142128_() {
        return this.m_142300_(Direction.SOUTH);
    }

    /** west */
    public BlockPos m_142125_() {
        return this.m_142300_(Direction.WEST);
    }

    /** east */
    public BlockPos m_142126_() {
        return this.m_142300_(Direction.EAST);
    }

    /** relative(Direction) */
    public BlockPos m_142300_(Direction dir) {
        return new BlockPos(this.m_123341_() + dir.m_122429_(), this.m_123342_() + dir.m_122430_(), this.m_123343_() + dir.m_122431_());
    }

    @Override
    public BlockPos m_5484_(Direction dir, int n) {
        return n == 0 ? this : new BlockPos(this.m_123341_() + dir.m_122429_() * n, this.m_123342_() + dir.m_122430_() * n, this.m_123343_() + dir.m_122431_() * n);
    }

    @Override
    public BlockPos m_123324_(Vec3i o) {
        return new BlockPos(this.m_123342_() * o.m_123343_() - this.m_123343_() * o.m_123342_(),
                this.m_123343_() * o.m_123341_() - this.m_123341_() * o.m_123343_(),
                this.m_123341_() * o.m_123342_() - this.m_123342_() * o.m_123341_());
    }

    /** rotate: about the origin */
    public BlockPos m_7954_(net.minecraft.world.level.block.Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-this.m_123343_(), this.m_123342_(), this.m_123341_());
            case CLOCKWISE_180 -> new BlockPos(-this.m_123341_(), this.m_123342_(), -this.m_123343_());
            case COUNTERCLOCKWISE_90 -> new BlockPos(this.m_123343_(), this.m_123342_(), -this.m_123341_());
            // For NONE this returns the receiver itself, even when it is a MutableBlockPos, since
            // that class does not override this method here; Minecraft's MutableBlockPos returns
            // an immutable copy from rotate.
            default -> this;
        };
    }

    /** immutable */
    public BlockPos m_7949_() {
        return this;
    }

    /** mutable */
    public MutableBlockPos m_122032_() {
        return new MutableBlockPos(this.m_123341_(), this.m_123342_(), this.m_123343_());
    }

    /** betweenClosed(BlockPos, BlockPos) */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    /** betweenClosed(x0, y0, z0, x1, y1, z1); yields one reused mutable position, as the host does */
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        int sx = x1 - x0 + 1;
        int sy = y1 - y0 + 1;
        int sz = z1 - z0 + 1;
        long total = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() {
                return this.index < total;
            }

            @Override
            public BlockPos next() {
                if (this.index >= total) {
                    throw new NoSuchElementException();
                }
                long i = this.index++;
                int x = (int) (i % sx);
                int rest = (int) (i / sx);
                int y = rest % sy;
                int z = rest / sy;
                return this.cursor.m_122178_(x0 + x, y0 + y, z0 + z);
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        @Override
        public BlockPos m_142022_(double dx, double dy, double dz) {
            return super.m_142022_(dx, dy, dz).m_7949_();
        }

        @Override
        public BlockPos m_142082_(int dx, int dy, int dz) {
            return super.m_142082_(dx, dy, dz).m_7949_();
        }

        @Override
        public BlockPos m_5484_(Direction dir, int n) {
            return super.m_5484_(dir, n).m_7949_();
        }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.m_142451_(x);
            this.m_142448_(y);
            this.m_142443_(z);
            return this;
        }

        /** set(double, double, double) */
        public MutableBlockPos m_122169_(double x, double y, double z) {
            return this.m_122178_((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        /** move(Direction) */
        public MutableBlockPos m_122173_(Direction dir) {
            return this.m_122175_(dir, 1);
        }

        /** move(Direction, int) */
        public MutableBlockPos m_122175_(Direction dir, int n) {
            return this.m_122178_(this.m_123341_() + dir.m_122429_() * n, this.m_123342_() + dir.m_122430_() * n, this.m_123343_() + dir.m_122431_() * n);
        }

        /** setY */
        @Override
        public MutableBlockPos m_142448_(int y) {
            super.m_142448_(y);
            return this;
        }

        @Override
        public MutableBlockPos m_142451_(int x) {
            super.m_142451_(x);
            return this;
        }

        @Override
        public MutableBlockPos m_142443_(int z) {
            super.m_142443_(z);
            return this;
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(this);
        }
    }
}
