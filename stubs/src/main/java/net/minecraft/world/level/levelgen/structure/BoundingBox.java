// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.levelgen.structure.BoundingBox (only what the mod uses).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Swapped bounds are put in order silently here, unlike Minecraft, which logs an error
        // first.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public static BoundingBox m_162375_(Vec3i a, Vec3i b) {
        return new BoundingBox(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
            Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    public boolean m_71049_(BoundingBox other) {
        return this.maxX >= other.minX && this.minX <= other.maxX && this.maxZ >= other.minZ && this.minZ <= other.maxZ && this.maxY >= other.minY && this.minY <= other.maxY;
    }

    public boolean m_71051_(Vec3i pos) {
        return pos.m_123341_() >= this.minX && pos.m_123341_() <= this.maxX && pos.m_123343_() >= this.minZ && pos.m_123343_() <= this.maxZ
            && pos.m_123342_() >= this.minY && pos.m_123342_() <= this.maxY;
    }








    public BoundingBox m_162371_(BlockPos pos) {
        this.minX = Math.min(this.minX, pos.m_123341_());
        this.minY = Math.min(this.minY, pos.m_123342_());
        this.minZ = Math.min(this.minZ, pos.m_123343_());
        this.maxX = Math.max(this.maxX, pos.m_123341_());
        this.maxY = Math.max(this.maxY, pos.m_123342_());
        this.maxZ = Math.max(this.maxZ, pos.m_123343_());
        return this;
    }

    public BlockPos m_162394_() {
        return new BlockPos(this.minX + (this.maxX - this.minX + 1) / 2, this.minY + (this.maxY - this.minY + 1) / 2, this.minZ + (this.maxZ - this.minZ + 1) / 2);
    }

    public int m_162395_() {
        return this.minX;
    }

    public int m_162396_() {
        return this.minY;
    }

    public int m_162398_() {
        return this.minZ;
    }

    public int m_162399_() {
        return this.maxX;
    }

    public int m_162400_() {
        return this.maxY;
    }

    public int m_162401_() {
        return this.maxZ;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BoundingBox b && b.minX == this.minX && b.minY == this.minY && b.minZ == this.minZ
            && b.maxX == this.maxX && b.maxY == this.maxY && b.maxZ == this.maxZ;
    }

    @Override
    public int hashCode() {
        return ((((this.minX * 31 + this.minY) * 31 + this.minZ) * 31 + this.maxX) * 31 + this.maxY) * 31 + this.maxZ;
    }

    @Override
    public String toString() {
        return "BoundingBox{" + this.minX + "," + this.minY + "," + this.minZ + " -> " + this.maxX + "," + this.maxY + "," + this.maxZ + "}";
    }
}
