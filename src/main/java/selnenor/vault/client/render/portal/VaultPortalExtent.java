package selnenor.vault.client.render.portal;

import selnenor.vault.block.VaultPortalBlock;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The rectangle a portal covers: found by walking matching portal blocks around a given
 * portal block, giving the minimum corner, the plane it lies in, and its width and height
 * in blocks.
 */
@OnlyIn(Dist.CLIENT)
public record VaultPortalExtent(BlockPos minimum, Plane plane, int width, int height) {

    /** The walk never goes further than this many blocks in any direction. */
    private static final int MAX_EXTENT = 64;

    /** The rectangle runs through the centre of the portal's own block. */
    private static final double PLANE_CENTRE = 0.5;

    public enum Plane {

        /** Upright, spanning along x, facing north and south. */
        UPRIGHT_ALONG_X(Direction.EAST, Direction.UP, Direction.SOUTH, true, true),

        /** Upright, spanning along z, facing east and west. */
        UPRIGHT_ALONG_Z(Direction.SOUTH, Direction.UP, Direction.EAST, true, true),

        /** Lying flat: emits upward only and has no lower edge. */
        FLAT(Direction.EAST, Direction.SOUTH, Direction.UP, false, false);

        private final Direction along;
        private final Direction up;
        private final Direction normal;
        private final boolean emitsFromBothSides;
        private final boolean hasLowerEdge;

        Plane(Direction along, Direction up, Direction normal, boolean emitsFromBothSides, boolean hasLowerEdge) {
            this.along = along;
            this.up = up;
            this.normal = normal;
            this.emitsFromBothSides = emitsFromBothSides;
            this.hasLowerEdge = hasLowerEdge;
        }

        /** The plane of a portal block, from its horizontal flag and axis. */
        public static Plane of(BlockState portalState) {
            // Flatness is checked first, so the axis of a flat portal is ignored.
            if (portalState.m_61143_(VaultPortalBlock.HORIZONTAL)) {
                return FLAT;
            }
            // Any axis other than X maps to UPRIGHT_ALONG_Z.
            return portalState.m_61143_(VaultPortalBlock.f_54904_) == Direction.Axis.X
                    ? UPRIGHT_ALONG_X
                    : UPRIGHT_ALONG_Z;
        }
    }

    /** Whether this block is a vault portal wearing the modern (rainbow style) surface. */
    public static boolean usesModernLook(BlockState state) {
        // The block must be the vault portal and also use the RAINBOW style.
        return state.m_60713_(ModBlocks.VAULT_PORTAL)
                && state.m_61143_(VaultPortalBlock.STYLE) == VaultPortalBlock.Style.RAINBOW;
    }

    /**
     * Finds the portal rectangle: walks back along and down to the minimum corner, then
     * measures the width and height from there, each capped at {@link #MAX_EXTENT}.
     */
    public static VaultPortalExtent find(BlockGetter level, BlockPos portalBlock, Plane plane) {
        BlockPos minimum = portalBlock;

        int walkedLeft = 0;
        // The walk goes back along the given block's row first and then down from there. For a
        // non-rectangular cluster the corner found depends on this order. Each walk stops after 64
        // steps.
        while (walkedLeft < MAX_EXTENT && isSamePortal(level, minimum.m_142300_(plane.along.m_122424_()), plane)) {
            minimum = minimum.m_142300_(plane.along.m_122424_());
            walkedLeft++;
        }

        int walkedDown = 0;
        while (walkedDown < MAX_EXTENT && isSamePortal(level, minimum.m_142300_(plane.up.m_122424_()), plane)) {
            minimum = minimum.m_142300_(plane.up.m_122424_());
            walkedDown++;
        }

        // Counts include the minimum block itself. Width is measured only along the bottom row and
        // height only up the first column.
        int width = 1;
        while (width < MAX_EXTENT && isSamePortal(level, minimum.m_5484_(plane.along, width), plane)) {
            width++;
        }

        int height = 1;
        while (height < MAX_EXTENT && isSamePortal(level, minimum.m_5484_(plane.up, height), plane)) {
            height++;
        }

        return new VaultPortalExtent(minimum.m_7949_(), plane, width, height);
    }

    /** A modern-look portal block lying in the same plane. */
    private static boolean isSamePortal(BlockGetter level, BlockPos pos, Plane plane) {
        BlockState state = level.m_8055_(pos);
        return usesModernLook(state) && Plane.of(state) == plane;
    }

    /** Whereabouts this portal block lies along the rectangle, counted from the minimum. */
    public int blocksAlong(BlockPos portalBlock) {
        return blocksFromMinimum(portalBlock, plane.along);
    }

    /** Whereabouts this portal block lies up the rectangle, counted from the minimum. */
    public int blocksUp(BlockPos portalBlock) {
        return blocksFromMinimum(portalBlock, plane.up);
    }

    private int blocksFromMinimum(BlockPos portalBlock, Direction direction) {
        // This is the offset's dot product with the direction's unit step. For example, on
        // UPRIGHT_ALONG_Z, a block two south of the minimum is 2 along.
        return (portalBlock.m_123341_() - minimum.m_123341_()) * direction.m_122429_()
                + (portalBlock.m_123342_() - minimum.m_123342_()) * direction.m_122430_()
                + (portalBlock.m_123343_() - minimum.m_123343_()) * direction.m_122431_();
    }

    /** Whether the block lies inside the rectangle. */
    public boolean contains(BlockPos portalBlock) {
        int along = blocksAlong(portalBlock);
        int up = blocksUp(portalBlock);
        // The normal check stops a parallel layer of blocks one step in front or behind from
        // counting as inside.
        int normal = blocksFromMinimum(portalBlock, plane.normal);
        return normal == 0 && along >= 0 && along < width && up >= 0 && up < height;
    }

    /**
     * A world point in portal space: {@code along} and {@code up} are in blocks from the
     * minimum corner, {@code outOfPlane} from the block's centre plane - positive towards
     * the plane's normal, negative away from it.
     */
    public Vec3 worldPoint(double along, double up, double outOfPlane) {
        // The along and up values start at the minimum block's corner, and outOfPlane is shifted
        // by 0.5 so that 0 lies on the block's centre plane. For example, on UPRIGHT_ALONG_X,
        // (1.5, 2, 0.12) becomes minimum + (1.5, 2, 0.62).
        return Vec3.m_82528_(minimum)
                .m_82549_(alongVector(along))
                .m_82549_(upVector(up))
                .m_82549_(outOfPlaneVector(PLANE_CENTRE + outOfPlane));
    }

    /** A distance along the rectangle, as a world vector. */
    public Vec3 alongVector(double distance) {
        return vectorTowards(plane.along, distance);
    }

    /** A distance up the rectangle, as a world vector. */
    public Vec3 upVector(double distance) {
        return vectorTowards(plane.up, distance);
    }

    /** A distance out of the plane, as a world vector. */
    public Vec3 outOfPlaneVector(double distance) {
        return vectorTowards(plane.normal, distance);
    }

    /** A vector of the given length towards the direction. */
    private static Vec3 vectorTowards(Direction direction, double distance) {
        // Direction steps are -1, 0 or 1, so the result has length |distance|, and a negative
        // distance points the opposite way.
        return new Vec3(direction.m_122429_() * distance,
                direction.m_122430_() * distance,
                direction.m_122431_() * distance);
    }

    /** How many sides of the portal emit particles: both for upright, one for flat. */
    public int emittingSideCount() {
        return plane.emitsFromBothSides ? 2 : 1;
    }

    /** The sign of the given emitting side: +1 for the front, -1 for the back. */
    public double emittingSide(int index) {
        // Any index other than 0 gives -1.
        return index == 0 ? 1.0 : -1.0;
    }

    /** Whether the rectangle has a lower edge that things can drip from. */
    public boolean hasLowerEdge() {
        return plane.hasLowerEdge;
    }

    /** The centre of the rectangle. */
    public Vec3 centre() {
        // The centre lies on the centre plane. For example, a 3x4 portal gives (1.5, 2).
        return worldPoint(width / 2.0, height / 2.0, 0);
    }
}
