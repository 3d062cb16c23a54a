/*
 * An invisible, unbreakable marker block that creates and owns a path-node block entity. Its
 * outline is a full cube only for the shared no-entity context and for creative players, so other
 * players can neither see nor target it. On the server, a creative player's use opens the node's
 * menu and sends the block position along. Ticking happens only on the client, where the ticker
 * forwards to the block entity's static client tick.
 */
package selnenor.vault.block.challenge;

import selnenor.vault.block.entity.challenge.DragonPathNodeBlockEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class DragonPathNodeBlock extends Block implements EntityBlock {
    public DragonPathNodeBlock() {
        // A destroy time of -1 keeps the block from being mined, and the 3600000 resistance keeps
        // explosions from removing it.
        super(Properties.m_60939_(Material.f_76282_)
                .m_60913_(-1, 3600000)
                .m_60993_()
                .m_60955_()
                .m_60910_());
    }

    @Override
    public RenderShape m_7514_(BlockState pState) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext context) {
        // The shared empty context, used for queries made without an entity, gets a full cube so
        // those checks still find the block.
        if (context == CollisionContext.m_82749_()) {
            return Shapes.m_83144_();
        }
        // Creative players see the full outline so they can target the node
        if (context instanceof EntityCollisionContext) {
            EntityCollisionContext entityContext = (EntityCollisionContext) context;
            if (entityContext.m_193113_() instanceof Player && ((Player) entityContext.m_193113_()).m_7500_()) {
                return Shapes.m_83144_();
            }
        }
        // Everyone else gets an empty shape, which together with the invisible render shape leaves
        // the block unseen and untargetable.
        return Shapes.m_83040_();
    }

    @Override
    public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, InteractionHand pHand, BlockHitResult pHit) {
        // The client answers success at once, and the server does the real work.
        if (pLevel.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Only creative server players may open the node's menu; anyone else gets PASS so the
        // click falls through.
        if (pPlayer instanceof ServerPlayer && pPlayer.m_7500_()) {
            ServerPlayer player = (ServerPlayer) pPlayer;
            BlockEntity blockEntity = pLevel.m_7702_(pPos);
            if (blockEntity instanceof DragonPathNodeBlockEntity) {
                DragonPathNodeBlockEntity node = (DragonPathNodeBlockEntity) blockEntity;
                // The position written into the buffer lets the client-side menu look up this same
                // block entity.
                NetworkHooks.openGui(player, node, buffer -> buffer.m_130064_(pPos));
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return ModBlocks.DRAGON_PATH_NODE_TILE_ENTITY.m_155264_(pPos, pState);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
        // Server levels get null, so the node ticks on the client only.
        return pLevel.f_46443_ ? BlockHelper.getTicker(pBlockEntityType, ModBlocks.DRAGON_PATH_NODE_TILE_ENTITY, (level, pos, state, blockEntity) -> DragonPathNodeBlockEntity.clientTick(level, pos, state, blockEntity)) : null;
    }
}
