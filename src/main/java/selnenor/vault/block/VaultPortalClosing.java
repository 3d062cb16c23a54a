/*
 * Removes a connected vault portal in one step. A breadth-first flood fill from the given position
 * collects face-adjacent portal blocks whose block entity carries the requested vault id. Each
 * collected position is then overwritten with air, and its coordinates are summed so one close
 * sound can play at their average. The fill and the removal are separate passes, so every
 * neighbour test sees the portal as it was before anything was cleared.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Closes a vault portal: the connected cluster of vault portal blocks carrying the matching
 * vault id is replaced with air, and a single close sound plays at the cluster's centre.
 */
public final class VaultPortalClosing {
    /** Upper bound on the number of blocks the flood fill collects. */
    private static final int MOST_PORTAL_BLOCKS = 4096;

    /** 2 (send to clients) + 16 (skip neighbour shape updates), without block updates */
    private static final int WITHOUT_NEIGHBOUR_SHAPE_UPDATES = 18;

    private static final float CLOSE_SOUND_VOLUME = 0.8F;
    private static final float CLOSE_SOUND_PITCH = 1.0F;

    private static final double BLOCK_CENTRE = 0.5;

    private VaultPortalClosing() {
    }

    /**
     * Closes the connected portal zone quietly: portal blocks become air without block
     * updates, and a single close sound fires at the zone's centre.
     */
    public static void closeQuietly(Level level, BlockPos start, UUID vaultId) {
        // The list always holds at least start, so count below is never zero and the averages
        // never divide by zero.
        List<BlockPos> portalBlocks = connectedPortalBlocks(level, start, vaultId);

        double summedX = 0, summedY = 0, summedZ = 0;

        for (BlockPos portalBlock : portalBlocks) {
            level.m_7731_(portalBlock, Blocks.f_50016_.m_49966_(),
                    WITHOUT_NEIGHBOUR_SHAPE_UPDATES);

            summedX += portalBlock.m_123341_();
            summedY += portalBlock.m_123342_();
            summedZ += portalBlock.m_123343_();
        }

        int count = portalBlocks.size();

        // Averaging the block corners and then adding 0.5 gives the centre of the cluster. For
        // example, two blocks at x 10 and 11 sum to 21 and average 10.5, so the sound plays at x
        // 11.0, on their shared face.
        level.m_6263_(null,
                summedX / count + BLOCK_CENTRE, summedY / count + BLOCK_CENTRE, summedZ / count + BLOCK_CENTRE,
                ModSounds.VAULT_PORTAL_CLOSE, SoundSource.BLOCKS, CLOSE_SOUND_VOLUME, CLOSE_SOUND_PITCH);
    }

    /**
     * Flood-fills every vault portal block belonging to {@code vaultId} that is reachable
     * from {@code start} through face-adjacent portal blocks. {@code start} itself is always included.
     */
    private static List<BlockPos> connectedPortalBlocks(Level level, BlockPos start, UUID vaultId) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> toVisit = new ArrayDeque<>();

        BlockPos first = start.m_7949_();
        visited.add(first);
        toVisit.add(first);

        // The fill stops once 4096 positions are collected, even if the queue is not empty, so a
        // larger portal is only partly closed.
        while (!toVisit.isEmpty() && found.size() < MOST_PORTAL_BLOCKS) {
            BlockPos current = toVisit.poll();
            found.add(current);

            for (Direction direction : Direction.values()) {
                BlockPos next = current.m_142300_(direction);

                // A position is marked visited before its test, whether or not it passes, so each
                // neighbour is examined once. Start is added to found without ever being tested.
                if (visited.add(next) && belongsToVault(level, next, vaultId)) {
                    toVisit.add(next);
                }
            }
        }

        return found;
    }

    private static boolean belongsToVault(Level level, BlockPos pos, UUID vaultId) {
        // The checks short-circuit left to right, so the block entity is only read and cast once
        // the position passes the first check and holds a vault portal block.
        return level.m_46749_(pos)
                && level.m_8055_(pos).m_60713_(ModBlocks.VAULT_PORTAL)
                && level.m_7702_(pos) instanceof VaultPortalTileEntity portal
                && vaultId.equals(portal.getVaultId());
    }
}
