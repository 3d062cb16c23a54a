// Stand-in for Minecraft 1.18.2: com.mojang.math.OctahedralGroup (only what the mod uses): a rotation or
// reflection of the three axes, as an axis permutation plus per-axis inversion.
package com.mojang.math;

import net.minecraft.core.Direction;

import javax.annotation.Nullable;
import java.util.Map;

/**
 * Only seven of the real enum's 48 members exist here, all with the identity permutation, and
 * nothing ever fills the lazily built direction map.
 */
public enum OctahedralGroup {
    IDENTITY("identity", SymmetricGroup3.P123, false, false, false),
    ROT_180_FACE_XY("rot_180_face_xy", SymmetricGroup3.P123, true, true, false),
    ROT_180_FACE_XZ("rot_180_face_xz", SymmetricGroup3.P123, true, false, true),
    ROT_180_FACE_YZ("rot_180_face_yz", SymmetricGroup3.P123, false, true, true),
    INVERT_X("invert_x", SymmetricGroup3.P123, true, false, false),
    INVERT_Y("invert_y", SymmetricGroup3.P123, false, true, false),
    INVERT_Z("invert_z", SymmetricGroup3.P123, false, false, true);

    private final String name;
    private final boolean invertX;
    private final boolean invertY;
    private final boolean invertZ;
    /** permutation */
    private final SymmetricGroup3 f_56480_;
    /** rotatedDirections (filled on first use) */
    @Nullable
    private Map<Direction, Direction> f_56475_;

    OctahedralGroup(String name, SymmetricGroup3 permutation, boolean invertX, boolean invertY, boolean invertZ) {
        this.name = name;
        this.invertX = invertX;
        this.invertY = invertY;
        this.invertZ = invertZ;
        this.f_56480_ = permutation;
    }

    /** inverts */
    public boolean m_56526_(Direction.Axis axis) {
        return switch (axis) {
            case X -> this.invertX;
            case Y -> this.invertY;
            case Z -> this.invertZ;
        };
    }

    @Override
    public String toString() {
        return this.name;
    }
}
