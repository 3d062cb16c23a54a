/*
 * Defines a small jar block that faces away from whoever places it and stores an animal in its
 * AnimalJarTileEntity. Placing the item copies its data into the tile, and breaking it rebuilds an
 * item from the tile, so the contents travel with the item. A main-hand click on the server plays
 * a tap sound at a random pitch, plays the animal's ambient sound if one is stored, and sends an
 * AnimalJarTapMessage to clients tracking the chunk. Only clients get a ticker, which drives the
 * tile's clientTick.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.AnimalJarTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.AnimalJarTapMessage;
import selnenor.vault.util.BlockHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class AnimalJarBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Shared outline, spanning 3 to 13 on both horizontal axes and 0 to 14 vertically, so the jar
     * is narrower than a full block and slightly shorter.
     */
    public static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 14, 13);

    public AnimalJarBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50058_)
                .m_60978_(0.5F)
                .m_60955_()
                .m_60918_(SoundType.f_56744_));
        // Registers north as the default facing; placement overrides it through the
        // placement-state method below.
        this.m_49959_(this.m_49965_().m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline ignores facing because the shape is the same on every side.
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Animated entity-block rendering hands drawing to the block entity renderer, so the
        // stored animal can be drawn inside the jar.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Rotates only the facing property, e.g. a north jar under a clockwise quarter turn
        // becomes east.
        return state.m_61124_(f_54117_, rot.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The facing property must be declared here, or the default and placement states above
        // could not set it.
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Takes the opposite of the placer's horizontal direction, so a player looking north gets
        // a jar whose front faces south, towards them.
        return this.m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);

        // Runs after the superclass placement logic so the tile exists; if it is missing or
        // another type, the stack's data is ignored.
        if (level.m_7702_(pos) instanceof AnimalJarTileEntity tile) {
            tile.loadFromItemStack(stack);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks pass, so one right-click taps the jar only once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        // Sounds and the network message come only from the server; pitch falls in 0.9 to 1.4.
        if (level instanceof ServerLevel serverLevel) {
            // Sound
            float pitch = 0.9F + level.f_46441_.nextFloat() * 0.5F;
            // A null player makes the sound reach every nearby listener, the clicking player
            // included.
            level.m_5594_(null, pos, ModSounds.JAR_TAP, SoundSource.BLOCKS, 0.6F, pitch);

            // Animal sound
            if (level.m_7702_(pos) instanceof AnimalJarTileEntity tile) {
                // Empty jars skip the animal sound, so only the tap is heard.
                if (tile.hasAnimal()) {
                    tile.playAnimalAmbientSound(level);
                }
            }

            // Run cosmetics
            ModNetwork.sendTrackingChunk(new AnimalJarTapMessage(pos), serverLevel.m_46745_(pos));
        }

        // Returns a result that depends on whether this level is the client side, and is never
        // PASS for a main-hand click.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        // Reads the block entity from the loot context; if it is a jar tile, the drop is built
        // from it, keeping the stored animal.
        BlockEntity blockEntity = builder.m_78982_(LootContextParams.f_81462_);
        if (blockEntity instanceof AnimalJarTileEntity tile) {
            return List.of(tile.createItemStack());
        }
        // Falls back to a plain, empty jar item when no jar tile was in the context.
        return List.of(new ItemStack(ModItems.ANIMAL_JAR));
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The superclass removal runs only when the block type changes, so state-only changes,
        // such as facing, keep the tile and its animal.
        if (!state.m_60713_(newState.m_60734_())) {
            super.m_6810_(state, level, pos, newState, isMoving);
        }
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Creates the jar tile through the registered block entity type.
        return ModBlocks.ANIMAL_JAR_ENTITY.m_155264_(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only ticks on the client
        if (!level.m_5776_()) {
            // Returning null gives the server no ticker at all.
            return null;
        }

        // The helper attaches the lambda only when the requested type matches the jar's type, so
        // every tick calls the tile's client-side update.
        return BlockHelper.getTicker(type, ModBlocks.ANIMAL_JAR_ENTITY, (level1, pos, state1, tile) -> {
            tile.clientTick();
        });
    }
}
