/*
 * Answers whether an active ender anchor lies near a position. Each query gathers every anchor
 * block entity in the 3×3 chunks around the position. It keeps those in the same level whose state
 * has DEACTIVATED set to false, and optionally only those within a Manhattan distance. The entity
 * overloads pass in the entity's block position and level.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.EnderAnchorBlock;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class EnderAnchorTileEntity extends BlockEntity {

	public EnderAnchorTileEntity(BlockPos pWorldPosition, BlockState pBlockState) {
		super(ModBlocks.ENDER_ANCHOR_TILE_ENTITY, pWorldPosition, pBlockState);
	}

	public static boolean hasEnderAnchorAround(Entity entity) {
		return hasEnderAnchorAround(entity.m_142538_(), entity.m_183503_());
	}

	public static boolean hasEnderAnchorAround(Entity entity, double maxManhattanDistance) {
		return hasEnderAnchorAround(entity.m_142538_(), entity.m_183503_(), maxManhattanDistance);
	}

	public static boolean hasEnderAnchorAround(BlockPos position, Level level) {
		// With no distance limit, any active anchor in the scanned chunks counts, so the reach
		// depends on where the position lies within its chunk.
		return getEnderAnchors(position, level).stream().anyMatch(anchor -> isActive(anchor, level));
	}

	public static boolean hasEnderAnchorAround(BlockPos position, Level level, double maxManhattanDistance) {
		return getEnderAnchors(position, level).stream().anyMatch(anchor -> isActive(anchor, level)
			&& manhattanDistance(anchor.m_58899_(), position) <= maxManhattanDistance);
	}

	/**
	 * Sum of the gaps on each axis: from (0,0,0) to (3,-2,1) gives 3+2+1 = 6.
	 */
	private static int manhattanDistance(BlockPos a, BlockPos b) {
		return Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123342_() - b.m_123342_())
			+ Math.abs(a.m_123343_() - b.m_123343_());
	}

	private static boolean isActive(EnderAnchorTileEntity anchor, Level level) {
		// A state without the DEACTIVATED property counts as inactive, and an anchor belonging to
		// a different level never counts.
		return (anchor.m_58904_() == level) &&
			anchor.m_58900_().m_61145_(EnderAnchorBlock.DEACTIVATED).isPresent()
			&& !anchor.m_58900_().m_61143_(EnderAnchorBlock.DEACTIVATED);
	}

	private static List<EnderAnchorTileEntity> getEnderAnchors(BlockPos position, Level level) {
		List<EnderAnchorTileEntity> anchors = new ArrayList<>();
		ChunkPos centerChunk = new ChunkPos(position);
		for (int x = centerChunk.f_45578_ - 1; x <= centerChunk.f_45578_ + 1; x++) {
			for (int z = centerChunk.f_45579_ - 1; z <= centerChunk.f_45579_ + 1; z++) {
				// Chunks that come back null are skipped, so anchors in those chunks are not
				// found.
				LevelChunk chunk = level.m_7726_().m_7131_(x, z);
				if (chunk != null) {
					Map<BlockPos, BlockEntity> blockEntities = chunk.m_62954_();
					blockEntities.forEach((pos, entity) -> {
						if (entity instanceof EnderAnchorTileEntity anchor) {
							anchors.add(anchor);
						}
					});
				}
			}
		}
		return anchors;
	}
}
