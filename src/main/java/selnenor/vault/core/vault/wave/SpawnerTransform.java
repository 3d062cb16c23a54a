/*
 * Maps a spawner's relative offsets and sides into the world by a rotation followed by a mirror,
 * where mirroring flips one horizontal axis and never touches y. Static helpers convert between a
 * horizontal facing and the rotation that turns north into it, and MirrorState gives each mirror a
 * stable serialized name. A further rotation or mirror is composed by sending two probe offsets
 * through the combined operation. All rotation and mirror pairs are then searched for one with the
 * same images, so every composition is again a single record of this type.
 */
package selnenor.vault.core.vault.wave;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * A rotation and a mirror applied to a spawner's offsets and sides. The rotation is applied first and
 * the mirror after it; the two do not commute, so both are kept.
 */
public record SpawnerTransform(Rotation rotation, Mirror mirror) {

    /**
     * Leaves offsets and sides unchanged, and its facing() is NORTH.
     */
    public static final SpawnerTransform IDENTITY = new SpawnerTransform(Rotation.NONE, Mirror.NONE);

    /**
     * Serializable form of a {@link Mirror}.
     */
    public enum MirrorState implements StringRepresentable {
        NONE("none", Mirror.NONE),
        LEFT_RIGHT("left_right", Mirror.LEFT_RIGHT),
        FRONT_BACK("front_back", Mirror.FRONT_BACK);

        private final String serializedName;
        private final Mirror mirror;

        MirrorState(String serializedName, Mirror mirror) {
            this.serializedName = serializedName;
            this.mirror = mirror;
        }

        public Mirror mirror() {
            return this.mirror;
        }

        /**
         * Compares by identity. Every Mirror constant has an entry, so only a null mirror reaches
         * the throw.
         */
        public static MirrorState of(Mirror mirror) {
            for (MirrorState state : values()) {
                if (state.mirror == mirror) {
                    return state;
                }
            }

            throw new IllegalArgumentException("No spawner mirror state for " + mirror);
        }

        /**
         * Returns the lower-case serialized name, such as left_right for LEFT_RIGHT, rather than
         * the constant name.
         */
        @Override
        public String m_7912_() {
            return this.serializedName;
        }
    }

    /**
     * The transform that turns north into {@code facing} and then applies the given mirror.
     */
    public static SpawnerTransform of(Direction facing, MirrorState mirrorState) {
        return new SpawnerTransform(rotationOf(facing), mirrorState.mirror());
    }

    /**
     * NORTH and every side the switch does not name, including UP and DOWN, map to NONE, so a
     * vertical facing gives no rotation.
     */
    public static Rotation rotationOf(Direction facing) {
        return switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Inverse of rotationOf for the four horizontal sides. The switch covers every Rotation, so no
     * default is needed.
     */
    public static Direction facingOf(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> Direction.EAST;
            case CLOCKWISE_180 -> Direction.SOUTH;
            case COUNTERCLOCKWISE_90 -> Direction.WEST;
            case NONE -> Direction.NORTH;
        };
    }

    /** The direction this transform's rotation turns north into. */
    public Direction facing() {
        return facingOf(this.rotation);
    }

    public MirrorState mirrorState() {
        return MirrorState.of(this.mirror);
    }

    /**
     * Rotates the offset, then mirrors it.
     */
    public BlockPos apply(BlockPos pos) {
        return mirrored(pos.m_7954_(this.rotation), this.mirror);
    }

    /**
     * Keeps the order of the BlockPos overload, rotation first and mirror second, so a side stays
     * consistent with the offsets it belongs to.
     */
    public Direction apply(Direction facing) {
        return this.mirror.m_54848_(this.rotation.m_55954_(facing));
    }

    /**
     * This transform followed by a further rotation.
     */
    public SpawnerTransform thenRotate(Rotation extra) {
        // The extra rotation runs after this transform's mirror, so the result is not simply the
        // sum of the two rotations; matching finds the pair that reproduces the combined effect.
        return matching(pos -> apply(pos).m_7954_(extra));
    }

    /** This transform followed by a further mirror. */
    public SpawnerTransform thenMirror(Mirror extra) {
        return matching(pos -> mirrored(apply(pos), extra));
    }

    /**
     * Two offsets whose images together tell every rotation and mirror combination apart.
     */
    private static final BlockPos FIRST_PROBE = new BlockPos(1, 0, 2);
    private static final BlockPos SECOND_PROBE = new BlockPos(3, 0, -5);

    /**
     * Example: IDENTITY.thenMirror(FRONT_BACK) wants (1,0,2) to become (-1,0,2) and (3,0,-5) to
     * become (-3,0,-5). The loops try rotations outer and mirrors inner in enum order, reject
     * (NONE,NONE) and (NONE,LEFT_RIGHT), and return (NONE,FRONT_BACK). When several pairs give the
     * same images, the first in that order wins.
     */
    private static SpawnerTransform matching(UnaryOperator<BlockPos> wanted) {
        BlockPos first = wanted.apply(FIRST_PROBE);
        BlockPos second = wanted.apply(SECOND_PROBE);

        /* Rotations and mirrors are closed under composition, so one of the candidates matches. */
        for (Rotation rotation : Rotation.values()) {
            for (Mirror mirror : Mirror.values()) {
                SpawnerTransform candidate = new SpawnerTransform(rotation, mirror);

                if (candidate.apply(FIRST_PROBE).equals(first) && candidate.apply(SECOND_PROBE).equals(second)) {
                    return candidate;
                }
            }
        }

        throw new IllegalStateException("Spawner transforms are closed under rotation and mirroring, no match for "
                + first + " / " + second);
    }

    /** Mirrors an offset about the origin. */
    private static BlockPos mirrored(BlockPos pos, Mirror mirror) {
        // Reflects about the origin, so it must be given an offset relative to the spawner, not a
        // world position; y is kept in every case.
        return switch (mirror) {
            case NONE -> pos;
            /* FRONT_BACK inverts x, LEFT_RIGHT inverts z. */
            case FRONT_BACK -> new BlockPos(-pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            case LEFT_RIGHT -> new BlockPos(pos.m_123341_(), pos.m_123342_(), -pos.m_123343_());
        };
    }
}
