/*
 * A block whose tile is built directly with the ASCENSION_FORGE_TILE_ENTITY type. A server-side
 * use opens an AscensionForgeContainer titled with the block's translation key. The block position
 * is written into the open packet's extra data, so the client can build its matching container at
 * the same spot.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.AscensionForgeTileEntity;
import selnenor.vault.container.AscensionForgeContainer;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * The ascension forge: using it opens the forge's menu at its position.
 */
public class AscensionForgeBlock extends Block implements EntityBlock {
    public AscensionForgeBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(1.5F, 3600000.0F).m_60955_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Opening a menu needs a ServerPlayer. NetworkHooks.openGui sends the menu to that
        // player's client together with the buffer written by the last argument.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            NetworkHooks.openGui(serverPlayer,
                    new SimpleMenuProvider((id, inventory, opener) -> new AscensionForgeContainer(id, level, pos, inventory),
                            new TranslatableComponent(this.m_7705_())),
                    buffer -> buffer.m_130064_(pos));
        }
        // Returns SUCCESS on both sides and for any user, whether or not a menu was opened.
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Unlike the sibling blocks, which call m_155264_ on the registered type, this builds the
        // tile with its constructor and passes the type, pos and state itself.
        return new AscensionForgeTileEntity(ModBlocks.ASCENSION_FORGE_TILE_ENTITY, pos, state);
    }
}
