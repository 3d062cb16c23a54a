/*
 * Implements a box block whose tile entity holds a PandoraAction and an opened flag, and the tile
 * ticks through the shared ticker helper. When a player breaks an unopened box that has an action,
 * the server fires the pandora-break event and plays two sounds. It then flattens the action with
 * the event's random source, activates each resulting action for the player at the box position,
 * and marks the box opened. Finally the position is set to the block form of the fluid passed in.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.PandoraBoxTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.PandoraBreakEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.pandora.PandoraAction;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PandoraBoxBlock extends Block implements EntityBlock {
    /**
     * The hitbox is inset one unit from each side and stops two units short of full height, giving
     * 14 by 14 by 14.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 14.0D, 15.0D);

    public PandoraBoxBlock() {
        super(Properties.m_60939_(Material.f_76320_)
                .m_60918_(SoundType.f_56736_)
                .m_60913_(7, 5)
                .m_60999_());
    }

    @Override
    @Nonnull
    public VoxelShape m_5940_(@Nonnull BlockState state, @Nonnull BlockGetter world,
                              @Nonnull BlockPos pos, @Nonnull CollisionContext context) {
        return PandoraBoxBlock.SHAPE;
    }

    @Override
    @Nonnull
    public RenderShape m_7514_(@Nonnull BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        return ModBlocks.PANDORA_BOX_TILE_ENTITY.m_155264_(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@Nonnull Level world,
                                                                  @Nonnull BlockState state,
                                                                  @Nonnull BlockEntityType<T> type) {
        // Ticking is handed to the helper, which receives the requested type, the box's registered
        // type and the tile's static tick method.
        return BlockHelper.getTicker(type, ModBlocks.PANDORA_BOX_TILE_ENTITY, PandoraBoxTileEntity::tick);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
                                       Player player, boolean willHarvest, FluidState fluid) {
        // With no box tile here, one already opened, or one without a resolved action, breaking
        // behaves as it does for a plain block.
        if (!(level.m_7702_(pos) instanceof PandoraBoxTileEntity boxTile) || boxTile.isOpened() || boxTile.action == null) {
            return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        }

        // The event, the sounds and the actions run only on the server. On the client the method
        // skips straight to the shared removal below.
        if (!level.m_5776_()) {
            // The event gets a fresh random seeded from the level's random. The code below uses
            // the player, level and random carried by the returned Data, not the original
            // arguments.
            PandoraBreakEvent.Data pandoraEvent = CommonEvents.PANDORA_BREAK.invoke(
                    level, player, pos, boxTile.action, JavaRandom.ofInternal(level.f_46441_.nextLong())
            );

            level.m_5594_(null, pos, SoundEvents.f_11887_, SoundSource.BLOCKS, 1.0F, 0.5F);
            level.m_5594_(null, pos, SoundEvents.f_12019_, SoundSource.BLOCKS, 1.0F, 2.0F);

            // Actions fire only when the event's player and level are server instances. Otherwise
            // the box is still marked opened, but nothing is activated.
            if (pandoraEvent.getPlayer() instanceof ServerPlayer sPlayer
                    && pandoraEvent.getLevel() instanceof ServerLevel sLevel) {
                // The action is flattened with the event's random and a starting argument of 0.
                // Each resulting action is then activated in list order, sharing that same random.
                for (PandoraAction<?> action : boxTile.action.flatten(pandoraEvent.getRandom(), 0).toList()) {
                    action.onActivate(sLevel, sPlayer, pos, pandoraEvent.getRandom());
                }
            }

            // Once the box is marked opened, a later break takes the plain-block path at the top
            // of the method.
            boxTile.setOpened(true);
        }

        // The pre-destroy hook runs before the block is replaced. The method then returns whether
        // setting the position to the fluid's legacy block succeeded.
        m_5707_(level, pos, state, player);
        return level.m_7731_(pos, fluid.m_76188_(), 11);
    }
}
