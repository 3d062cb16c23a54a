package selnenor.vault.core.world.generator;

import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.world.storage.IZonedWorld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Helpers for the one-block-thick vertical planes on the edges of a grid cell region. Faces always
 * span y 1 to 62, whatever the region's height.
 */
public final class GridCellFaces {
	/** Vertical extent of a cell face. */
	public static final int CELL_MIN_Y = 1;
	public static final int CELL_MAX_Y = 62;

	private GridCellFaces() {
	}

	/**
	 * Each face is a single block deep. Corner columns belong to two faces, e.g. NORTH and WEST
	 * both contain (minX, minZ). UP and DOWN throw.
	 */
	public static BoundingBox getFace(RegionPos region, Direction side) {
		BlockPos min = region.toBlockPos();
		int minX = min.m_123341_();
		int minZ = min.m_123343_();
		// Bounds are inclusive, so the last block is one less than start plus size: a region
		// starting at x 0 with size 48 ends at x 47.
		int maxX = minX + region.getSizeX() - 1;
		int maxZ = minZ + region.getSizeZ() - 1;

		return switch (side) {
			case NORTH -> new BoundingBox(minX, CELL_MIN_Y, minZ, maxX, CELL_MAX_Y, minZ);
			case SOUTH -> new BoundingBox(minX, CELL_MIN_Y, maxZ, maxX, CELL_MAX_Y, maxZ);
			case WEST -> new BoundingBox(minX, CELL_MIN_Y, minZ, minX, CELL_MAX_Y, maxZ);
			case EAST -> new BoundingBox(maxX, CELL_MIN_Y, minZ, maxX, CELL_MAX_Y, maxZ);
			default -> throw new IllegalArgumentException("Grid cells only have horizontal faces, got " + side);
		};
	}

	/**
	 * Replaces every block on the given horizontal faces matching the predicate and returns how many were replaced.
	 */
	public static int replaceOnFaces(ServerLevel world, RegionPos region, Collection<Direction> sides, Predicate<BlockState> predicate, BlockState replacement) {
		int edited = 0;
		for (Direction side : sides) {
			// Corners shared by two requested sides are visited twice. The second visit replaces
			// and counts again only if the replacement itself still matches the predicate.
			edited += replaceOnFace(world, region, side, (pos, state) -> predicate.test(state), replacement);
		}
		return edited;
	}

	/**
	 * Replaces every block on a single horizontal face matching the predicate, walking just that face's plane. Only blocks in loaded chunks are touched.
	 */
	public static int replaceOnFace(ServerLevel world, RegionPos region, Direction side, BiPredicate<BlockPos, BlockState> predicate, BlockState replacement) {
		// A one-element array, because the lambda below cannot assign to a captured local.
		int[] count = { 0 };
		BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
		BoundingBox face = getFace(region, side);

		IZonedWorld.runWithBypass(world, true, () -> {
			for (int y = face.m_162396_(); y <= face.m_162400_(); y++) {
				for (int x = face.m_162395_(); x <= face.m_162399_(); x++) {
					for (int z = face.m_162398_(); z <= face.m_162401_(); z++) {
						count[0] += replaceIfMatching(world, mutablePos.m_122178_(x, y, z), predicate, replacement);
					}
				}
			}
		});

		return count[0];
	}

	/**
	 * Whether every chunk covering the face, extended by one block on each horizontal side, is loaded in the given world.
	 */
	public static boolean isFaceLoadedWithNeighbours(ServerLevel world, RegionPos region, Direction side) {
		BoundingBox face = getFace(region, side);
		// Widened by one block on both sides so neighbours across a chunk border are covered: a
		// face at x 16 also checks the chunk holding x 15.
		int minChunkX = SectionPos.m_123171_(face.m_162395_() - 1);
		int maxChunkX = SectionPos.m_123171_(face.m_162399_() + 1);
		int minChunkZ = SectionPos.m_123171_(face.m_162398_() - 1);
		int maxChunkZ = SectionPos.m_123171_(face.m_162401_() + 1);

		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// Stops at the first chunk that is not loaded.
				if (!world.m_7232_(chunkX, chunkZ)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Collects every block on a horizontal face matching the predicate. Only loaded chunks are read: blocks without a loaded chunk are not returned.
	 */
	public static List<BlockPos> findMatching(ServerLevel world, RegionPos region, Direction side, Predicate<BlockState> predicate) {
		List<BlockPos> matches = new ArrayList<>();
		BoundingBox face = getFace(region, side);
		BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

		for (int y = face.m_162396_(); y <= face.m_162400_(); y++) {
			for (int x = face.m_162395_(); x <= face.m_162399_(); x++) {
				for (int z = face.m_162398_(); z <= face.m_162401_(); z++) {
					mutablePos.m_122178_(x, y, z);
					if (world.m_46749_(mutablePos) && predicate.test(world.m_8055_(mutablePos))) {
						matches.add(mutablePos.m_7949_());
					}
				}
			}
		}

		return matches;
	}

	private static int replaceIfMatching(ServerLevel world, BlockPos pos, BiPredicate<BlockPos, BlockState> predicate, BlockState replacement) {
		// The loaded check comes first, so the predicate never sees a position outside a loaded
		// chunk.
		if (!world.m_46749_(pos) || !predicate.test(pos, world.m_8055_(pos))) {
			return 0;
		}
		world.m_7731_(pos, replacement, 3);
		return 1;
	}
}
