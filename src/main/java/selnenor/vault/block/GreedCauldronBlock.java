package selnenor.vault.block;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.GreedCauldronTileEntity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.PlayerGreedCauldronData;
import selnenor.vault.util.BlockHelper;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * A player's greed cauldron. Placing it records the placer as its owner; the demand it is fed
 * lives in the owner's cauldron data.
 */
public class GreedCauldronBlock extends FacedBlock implements EntityBlock {
    public GreedCauldronBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_).m_60955_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.m_5776_() && placer instanceof Player player && level.m_7702_(pos) instanceof GreedCauldronTileEntity tile) {
            tile.setOwnerUuid(player.m_142081_());
            PlayerGreedCauldronData data = PlayerGreedCauldronData.get((ServerLevel) level);
            data.addCauldron(player.m_142081_(), pos);
            data.syncAllCauldrons(player.m_142081_(), (ServerLevel) level);
        }
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.GREED_CAULDRON_TILE_ENTITY.m_155264_(pos, state);
    }
}
