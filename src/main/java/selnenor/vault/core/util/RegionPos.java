package selnenor.vault.core.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/**
 * A cell of a vault's grid: x and z are the cell's grid coordinates (y is always 0), and sizeX and
 * sizeZ the cell's size in blocks, so the cell starts at block (x * sizeX, 0, z * sizeZ).
 */
public class RegionPos extends Vec3i {

    public static final RegionPos ORIGIN = new RegionPos(0, 0, 0, 0);

    private final int sizeX;
    private final int sizeZ;

    protected RegionPos(int x, int z, int sizeX, int sizeZ) {
        super(x, 0, z);
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
    }

    public static RegionPos of(int x, int z, int sizeX, int sizeZ) {
        return new RegionPos(x, z, sizeX, sizeZ);
    }

    /**
     * The cell that holds the block; with a size of 0 on an axis the block coordinate is taken as
     * is.
     */
    public static RegionPos ofBlockPos(BlockPos pos, int sizeX, int sizeZ) {
        int x = sizeX == 0 ? pos.m_123341_() : Math.floorDiv(pos.m_123341_(), sizeX);
        int z = sizeZ == 0 ? pos.m_123343_() : Math.floorDiv(pos.m_123343_(), sizeZ);
        return new RegionPos(x, z, sizeX, sizeZ);
    }

    public int getSizeX() {
        return this.sizeX;
    }

    public int getSizeZ() {
        return this.sizeZ;
    }

    /**
     * The cell steps cells away in the direction (backwards for negative steps), same size.
     */
    public RegionPos add(Direction direction, int steps) {
        return new RegionPos(this.m_123341_() + direction.m_122429_() * steps, this.m_123343_() + direction.m_122431_() * steps, this.sizeX, this.sizeZ);
    }

    /**
     * The lowest corner block of the cell.
     */
    public BlockPos toBlockPos() {
        return new BlockPos(this.m_123341_() * this.sizeX, 0, this.m_123343_() * this.sizeZ);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RegionPos region && super.equals(other)
                && region.sizeX == this.sizeX && region.sizeZ == this.sizeZ;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + this.sizeX) + this.sizeZ;
    }

    @Override
    public String toString() {
        return "RegionPos{x=" + this.m_123341_() + ", z=" + this.m_123343_() + ", size=" + this.sizeX + "x" + this.sizeZ + "}";
    }
}
