/*
 * Controller block with no drawn model whose tile entity, made from TOMMY_CONTROLLER_TILE_ENTITY,
 * is ticked by RoyaleDrafterControllerTileEntity.tick. Its shape exists only for players for whom
 * m_7500_() holds, and the nonSolid predicate is plugged into two of its block properties.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.RoyaleDrafterControllerTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

public class TommyControllerBlock extends BaseEntityBlock {
    public TommyControllerBlock() {
        super(Properties.m_60926_(Blocks.f_50375_)
                .m_60910_()
                .m_60924_(TommyControllerBlock::nonSolid)
                .m_60971_(TommyControllerBlock::nonSolid));
    }

    @Nullable
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level pLevel, BlockState pState, BlockEntityType<A> pBlockEntityType) {
        // The ticker is keyed on the TOMMY_CONTROLLER_TILE_ENTITY type but runs
        // RoyaleDrafterControllerTileEntity.tick.
        return BlockHelper.getTicker(pBlockEntityType, ModBlocks.TOMMY_CONTROLLER_TILE_ENTITY, (pLevel1, pPos, pState1, pBlockEntity) -> RoyaleDrafterControllerTileEntity.tick(pLevel1, pPos, pState1, pBlockEntity));
    }

    /**
     * Constant false, with a signature that fits the property predicates; state, world and pos are
     * ignored.
     */
    private static boolean nonSolid(BlockState state, BlockGetter world, BlockPos pos) {
        return false;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter reader, BlockPos pos) {
        // True for every state and position.
        return true;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter worldIn, BlockPos pos, CollisionContext context) {
        // Contexts that are not entity contexts go straight to Shapes.m_83040_().
        if (context instanceof EntityCollisionContext) {
            EntityCollisionContext entityCollisionContext = (EntityCollisionContext) context;
            Entity e = entityCollisionContext.m_193113_();
            // Only a Player for whom m_7500_() holds gets Shapes.m_83144_(); every other entity
            // gets Shapes.m_83040_().
            if (e instanceof Player && ((Player) e).m_7500_()) {
                return Shapes.m_83144_();
            }
        }
        return Shapes.m_83040_();
    }

    public RenderShape m_7514_(BlockState state) {
        // INVISIBLE means no block model is drawn.
        return RenderShape.INVISIBLE;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public float m_7749_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        // Constant 1.0F, present only on the client because of @OnlyIn.
        return 1.0F;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        // Built through the registered type, which is the same type the ticker above is keyed on.
        return ModBlocks.TOMMY_CONTROLLER_TILE_ENTITY.m_155264_(pPos, pState);
    }
}
