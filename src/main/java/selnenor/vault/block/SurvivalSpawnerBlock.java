/*
 * A block whose single-slot SurvivalSpawnerTileEntity holds one whitelisted item. Using it with a
 * whitelisted item swaps that item into slot 0 and hands back the previous one. Using it with an
 * empty hand takes the slot's item out. Neighbour updates on server levels pass the m_46753_
 * reading for the position to the tile's onRedstone. When the block is replaced by another, the
 * tile's contentsToDrop stacks are dropped. The static helpers build the mode texts from the
 * tile's trigger.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.SurvivalSpawnerTileEntity;
import selnenor.vault.core.vault.wave.SpawnerSetup;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.BlockHelper;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;

public class SurvivalSpawnerBlock extends Block implements EntityBlock {

    /**
     * Translation keys for the mode chat line, the hint after inserting, and the two item tooltip
     * lines.
     */
    private static final String MODE_MESSAGE = "block.the_vault.survival_spawner.mode";
    private static final String MODE_HINT_MESSAGE = "block.the_vault.survival_spawner.mode_hint";
    private static final String TOOLTIP_EGG = "block.the_vault.survival_spawner.tooltip.egg";
    private static final String TOOLTIP_MODE = "block.the_vault.survival_spawner.tooltip.mode";

    public SurvivalSpawnerBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76278_).m_60999_()
                .m_60913_(50.0F, 1200.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());
    }

    /**
     * Wraps modeName as the argument of the mode message.
     */
    public static Component modeMessage(SpawnerSetup.Trigger trigger) {
        return new TranslatableComponent(MODE_MESSAGE, modeName(trigger));
    }

    public static Component modeName(SpawnerSetup.Trigger trigger) {
        // The key is the fixed prefix plus trigger.id(), so each trigger needs its own translation
        // entry under that prefix.
        return new TranslatableComponent("block.the_vault.survival_spawner.mode." + trigger.id());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SurvivalSpawnerTileEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is returned on every side whenever the type matches.
        return BlockHelper.getTicker(type, ModBlocks.SURVIVAL_SPAWNER_TILE_ENTITY,
                (world, pos, blockState, tile) -> SurvivalSpawnerTileEntity.tick(world, pos, blockState, tile));
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        // The same two gray lines are added for every stack and flag.
        tooltip.add(new TranslatableComponent(TOOLTIP_EGG).m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TranslatableComponent(TOOLTIP_MODE).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Without a spawner tile this is PASS on both sides. With one, the client always reports
        // SUCCESS and all changes happen on the server.
        if (level.m_7702_(pos) instanceof SurvivalSpawnerTileEntity spawner) {
            if (level.m_5776_()) {
                return InteractionResult.SUCCESS;
            }
            ItemStack held = player.m_21120_(hand);
            if (ModConfigs.SURVIVAL_SPAWNER.isWhitelisted(held)) {
                // Slot 0's current stack is taken out first, so it can be handed back after the
                // new item goes in.
                ItemStack previous = spawner.m_8016_(0);
                // Players with the f_35937_ flag insert a copy and keep their held stack. Others
                // insert m_41620_(1) from the held stack, which takes one item from it.
                spawner.m_6836_(0, player.m_150110_().f_35937_ ? held.m_41777_() : held.m_41620_(1));
                // The previous item goes back to the inventory when it fits. Otherwise it is
                // dropped through m_36176_.
                if (!previous.m_41619_() && !player.m_150109_().m_36054_(previous)) {
                    player.m_36176_(previous, false);
                }
                // The hint names the trigger the tile reports after the insert.
                player.m_5661_(new TranslatableComponent(MODE_HINT_MESSAGE, modeName(spawner.getTrigger())), true);
                return InteractionResult.CONSUME;
            }
            // This runs only when the held stack is not whitelisted. An empty hand then takes slot
            // 0's item into that hand.
            if (held.m_41619_() && !spawner.m_7983_()) {
                player.m_21008_(hand, spawner.m_8016_(0));
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean isMoving) {
        super.m_6861_(state, level, pos, neighbor, neighborPos, isMoving);
        // Redstone forwarding happens only on server levels that have the spawner tile.
        if (level instanceof ServerLevel serverLevel
                && level.m_7702_(pos) instanceof SurvivalSpawnerTileEntity spawner) {
            spawner.onRedstone(serverLevel, level.m_46753_(pos));
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The contents drop only when the block changes to a different block, not when this
        // block's state changes.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof SurvivalSpawnerTileEntity spawner) {
            spawner.contentsToDrop()
                    .forEach(stack -> Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack));
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}
