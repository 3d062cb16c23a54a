/*
 * Light-emitting block that keeps, on its single shared block instance, a record of where placed
 * copies stand, so callers can ask whether a player is near any of them. Server-side placement
 * adds the position to a set and raises a per-dimension count for its chunk. Removal by a
 * different block undoes both. isPlayerInRange reads only the chunk counts, so the set just guards
 * against counting a position twice. An empty-hand main-hand click asks the player's client to
 * show the affected zone, and the block entity ticks only on the client.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.AngelBlockTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundSuppressorZoneMessage;
import selnenor.vault.util.BlockHelper;
import selnenor.vault.util.DimensionPos;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class AngelBlock extends BaseEntityBlock implements EntityBlock {
    /**
     * Radius in chunks around the player's chunk; 2 gives a 5 by 5 square, so 25 chunk keys are
     * checked.
     */
    private static final int RANGE_CHUNKS = 2;

    /**
     * A position already present is not counted again, and a position never tracked is never
     * uncounted.
     */
    private final Set<DimensionPos>                      trackedBlocks  = new HashSet<>();
    /**
     * Per dimension, maps a chunk key to the number of tracked blocks in that chunk; an entry is
     * kept only while its count is at least one.
     */
    private final Map<ResourceKey<Level>, Long2IntOpenHashMap> blocksPerChunk = new HashMap<>();

    /**
     * An 8-pixel cube centred in the block space.
     */
    protected static final VoxelShape SHAPE = Block.m_49796_(4, 4, 4, 12, 12, 12);

    public AngelBlock() {
        // Light level 15 in every state.
        super(BlockBehaviour.Properties.m_60939_(Material.f_76275_).m_60913_(1.5f, 6f).m_60955_().m_60953_(
                bs -> 15)
        );
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return SHAPE;
    }

    public void track(ResourceKey<Level> dimension, BlockPos pos) {
        if (!trackedBlocks.add(new DimensionPos(dimension, pos))) return;
        // addTo starts a missing chunk at 0, so the first block in a chunk stores 1.
        blocksPerChunk.computeIfAbsent(dimension, d -> new Long2IntOpenHashMap()).addTo(ChunkPos.m_151388_(pos), 1);
    }

    public void untrack(ResourceKey<Level> dimension, BlockPos pos) {
        if (!trackedBlocks.remove(new DimensionPos(dimension, pos))) return;
        Long2IntOpenHashMap counts = blocksPerChunk.get(dimension);
        long chunk = ChunkPos.m_151388_(pos);
        // addTo returns the count before the decrement, so a previous value of 1 means the chunk
        // is now empty and its key is dropped. With two blocks in one chunk, the first untrack
        // leaves 1 and the second removes the entry.
        if (counts != null && counts.addTo(chunk, -1) <= 1) {
            counts.remove(chunk);
        }
    }

    // Drops every tracked reference in every dimension.
    public void untrackAll() {
        trackedBlocks.clear();
        blocksPerChunk.clear();
    }

    // True when any tracked block lies within RANGE_CHUNKS chunks of the player's chunk,
    // in the player's current dimension.
    public boolean isPlayerInRange(Player player) {
        Long2IntOpenHashMap counts = blocksPerChunk.get(player.m_183503_().m_46472_());
        // No tracked blocks in this dimension means out of range, with no scan.
        if (counts == null || counts.isEmpty()) return false;
        ChunkPos playerChunk = player.m_146902_();
        // Compares whole chunks, not distances, so a block at the far edge of a corner chunk still
        // counts as in range.
        for (int cx = playerChunk.f_45578_ - RANGE_CHUNKS; cx <= playerChunk.f_45578_ + RANGE_CHUNKS; cx++) {
            for (int cz = playerChunk.f_45579_ - RANGE_CHUNKS; cz <= playerChunk.f_45579_ + RANGE_CHUNKS; cz++) {
                if (counts.containsKey(ChunkPos.m_45589_(cx, cz))) return true;
            }
        }
        return false;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand == InteractionHand.MAIN_HAND && player.m_21205_().m_41619_()) {
            if (level.m_5776_()) {
                return InteractionResult.SUCCESS;
            }

            if (player instanceof ServerPlayer serverPlayer) {
                player.m_5661_(new TextComponent("Displaying Affected Zone"), true);
                // Same zone message as the suppressor block, but with the extra flag set to true.
                ModNetwork.sendTo(new ClientboundSuppressorZoneMessage(pos, true), serverPlayer);
            }

            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public RenderShape m_7514_(BlockState pState) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return new AngelBlockTileEntity(pPos, pState);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
        // A ticker is supplied only on the client; the server side gets none.
        return pLevel.m_5776_() ? BlockHelper.getTicker(pBlockEntityType, ModBlocks.ANGEL_BLOCK_TILE_ENTITY, (level, pos, state, tile) -> AngelBlockTileEntity.tick(level, pos, state, tile)):null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
        super.m_6402_(level, pos, pState, pPlacer, pStack);
        // Only the server side records placements in the shared maps.
        if (!level.m_5776_()) {
            track(level.m_46472_(), pos);
        }
    }

    @Override
    public void m_6810_(BlockState pState, Level pLevel, BlockPos pPos, BlockState pNewState, boolean pIsMoving) {
        // Untracks only when the block type changes; a state change at the same position keeps the
        // record.
        if (!pLevel.m_5776_() && pState.m_60734_() != pNewState.m_60734_()) {
            untrack(pLevel.m_46472_(), pPos);
        }
        super.m_6810_(pState, pLevel, pPos, pNewState, pIsMoving);
    }
}
