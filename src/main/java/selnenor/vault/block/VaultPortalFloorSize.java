/*
 * Measures a flat rectangular portal floor. From a start position it walks the four horizontal
 * directions until it meets blocks accepted by the frame predicate, derives the interior width and
 * depth, then checks the four frame sides and that every interior cell is air or a portal block,
 * counting the portal blocks. All measuring happens in the constructor, so each instance is a
 * fixed snapshot of the world. The static getPortalSize helpers try nearby start positions at
 * three heights and return the first accepted result, and placePortalBlocks hands each interior
 * position to a caller-supplied placer.
 */
package selnenor.vault.block;

import selnenor.vault.init.ModBlocks;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class VaultPortalFloorSize {
    /**
     * Interior width and depth must each be 2 to 21, and each frame search looks at most 22 blocks
     * out.
     */
    private static final int MAX_SIZE = 21;
    private final LevelAccessor world;
    private final BlockBehaviour.StatePredicate framePredicate;

    private int minX, maxX;
    private int minZ, maxZ;
    private int y;
    private int width, height;
    /**
     * Counted only after the frame sides pass; it stays 0 otherwise.
     */
    private int portalBlockCount;

    private boolean valid;
    private boolean fullFrame;

    public VaultPortalFloorSize(LevelAccessor world, BlockPos pos, BlockBehaviour.StatePredicate framePredicate) {
        this.world = world;
        this.framePredicate = framePredicate;
        this.calculateBounds(pos);
    }

    public static Optional<VaultPortalFloorSize> getPortalSize(LevelAccessor world, BlockPos pos, BlockBehaviour.StatePredicate framePredicate) {
        // Default acceptance: a valid full frame whose interior holds no portal blocks, only air.
        return getPortalSize(world, pos, (foundSize) ->
                foundSize.isValid() && foundSize.portalBlockCount == 0 && foundSize.hasFullFrame(), framePredicate);
    }

    public static Optional<VaultPortalFloorSize> getPortalSize(LevelAccessor world, BlockPos pos, Predicate<VaultPortalFloorSize> predicate, BlockBehaviour.StatePredicate framePredicate) {
        // Order is start, below, above, the four sides, then the four diagonals. Each is also
        // tried one lower and one higher, so up to 33 measurements run.
        return tryCandidates(world, predicate, framePredicate,
                pos,
                pos.m_7495_(),
                pos.m_7494_(),
                pos.m_142127_(), pos.m_142128_(), pos.m_142126_(), pos.m_142125_(),
                pos.m_142127_().m_142126_(), pos.m_142127_().m_142125_(), pos.m_142128_().m_142126_(), pos.m_142128_().m_142125_()
        );
    }

    private static Optional<VaultPortalFloorSize> tryCandidates(LevelAccessor world, Predicate<VaultPortalFloorSize> predicate, BlockBehaviour.StatePredicate framePredicate, BlockPos... candidates) {
        for (BlockPos candidate : candidates) {
            // Optional.of is never empty here; filter applies the caller's predicate to the
            // finished measurement.
            Optional<VaultPortalFloorSize> optional = Optional.of(new VaultPortalFloorSize(world, candidate, framePredicate)).filter(predicate);
            if (optional.isPresent()) {
                return optional;
            }
            // Also try one block lower
            optional = Optional.of(new VaultPortalFloorSize(world, candidate.m_7495_(), framePredicate)).filter(predicate);
            if (optional.isPresent()) {
                return optional;
            }
            // Also try one block higher
            optional = Optional.of(new VaultPortalFloorSize(world, candidate.m_7494_(), framePredicate)).filter(predicate);
            if (optional.isPresent()) {
                return optional;
            }
        }
        return Optional.empty();
    }

    private void calculateBounds(BlockPos start) {
        this.minX = this.maxX = start.m_123341_();
        this.minZ = this.maxZ = start.m_123343_();
        this.y = start.m_123342_();

        BlockPos west = this.findFrame(start, Direction.WEST);
        BlockPos east = this.findFrame(start, Direction.EAST);
        BlockPos north = this.findFrame(start, Direction.NORTH);
        BlockPos south = this.findFrame(start, Direction.SOUTH);

        // If any direction has no frame, valid stays false and width and height stay 0.
        if (west == null || east == null || north == null || south == null) {
            return;
        }

        this.minX = west.m_123341_();
        this.maxX = east.m_123341_();
        this.minZ = north.m_123343_();
        this.maxZ = south.m_123343_();
        this.y = west.m_123342_();

        // Counts interior blocks between the frame columns; for example, west at x=10 and east at
        // x=14 gives width 3.
        this.width = this.maxX - this.minX - 1;
        this.height = this.maxZ - this.minZ - 1;

        // Frames two blocks apart give an interior of 1 and are rejected, as is anything over 21.
        if (this.width < 2 || this.width > MAX_SIZE || this.height < 2 || this.height > MAX_SIZE) {
            return;
        }

        this.valid = true;
        this.fullFrame = this.verifyFrameAndInterior();
    }

    private BlockPos findFrame(BlockPos start, Direction direction) {
        BlockPos current = start;
        // Runs 22 steps (0 through 21). A frame block returns at once; any block other than air or
        // a portal block ends the search with null.
        for (int i = 0; i <= MAX_SIZE; i++) {
            current = current.m_142300_(direction);
            BlockState state = this.world.m_8055_(current);

            if (this.framePredicate.m_61035_(state, this.world, current)) {
                return current;
            }

            if (!cantConnect(state) && current.m_123342_() == start.m_123342_()) {
                continue;
            }

            return null;
        }
        return null;
    }

    /**
     * Checks the four sides between the corners (the corner positions are not examined), then
     * scans the interior.
     */
    private boolean verifyFrameAndInterior() {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int x = this.minX + 1; x < this.maxX; x++) {
            if (this.isntFrame(mutable.m_122178_(x, this.y, this.minZ)) ||
                    this.isntFrame(mutable.m_122178_(x, this.y, this.maxZ))) {
                return false;
            }
        }

        for (int z = this.minZ + 1; z < this.maxZ; z++) {
            if (this.isntFrame(mutable.m_122178_(this.minX, this.y, z)) ||
                    this.isntFrame(mutable.m_122178_(this.maxX, this.y, z))) {
                return false;
            }
        }

        this.portalBlockCount = 0;

        for (int x = this.minX + 1; x < this.maxX; x++) {
            for (int z = this.minZ + 1; z < this.maxZ; z++) {
                mutable.m_122178_(x, this.y, z);
                BlockState state = this.world.m_8055_(mutable);

                // Any solid or foreign interior block fails the whole check, so a partial count is
                // never kept as complete.
                if (cantConnect(state)) {
                    return false;
                }

                if (state.m_60713_(ModBlocks.VAULT_PORTAL)) {
                    this.portalBlockCount++;
                }
            }
        }

        return true;
    }

    private boolean isntFrame(BlockPos pos) {
        BlockState state = this.world.m_8055_(pos);
        return !this.framePredicate.m_61035_(state, this.world, pos);
    }

    private static boolean cantConnect(BlockState state) {
        // Only air and vault portal blocks let a frame search continue or an interior pass.
        return !state.m_60795_() && !state.m_60713_(ModBlocks.VAULT_PORTAL);
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean hasFullFrame() {
        return this.valid && this.fullFrame;
    }

    public boolean validatePortal() {
        // Fully lit means every interior cell is a portal block; for example, a 3 by 4 interior
        // needs 12.
        return this.valid && this.fullFrame && this.portalBlockCount == this.width * this.height;
    }

    public void placePortalBlocks(Consumer<BlockPos> placer) {
        // Only the valid flag is checked here, not fullFrame.
        if (!this.valid) return;

        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int x = this.minX + 1; x < this.maxX; x++) {
            for (int z = this.minZ + 1; z < this.maxZ; z++) {
                // The mutable position is reused on every iteration, so each one is converted to
                // an immutable copy before it is handed to the placer.
                placer.accept(mutable.m_122178_(x, this.y, z).m_7949_());
            }
        }
    }
}
