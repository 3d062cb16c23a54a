/*
 * Owner-locked table block that feeds booster packs and jewel pouches into its block entity's
 * input slots and otherwise opens its menu. Placing it first loads tile data from the placed stack
 * and only claims an ownerless station for the placer. Breaking it hands a fresh stack of this
 * block to the tile's m_187476_ and drops that stack. Clicks and player breaking are both gated on
 * the stored owner id, and the ticker passes UnboxingStationTileEntity::tick along for the
 * registered tile type. The outline is a low slab whose narrow side follows FACING.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.UnboxingStationTileEntity;
import selnenor.vault.container.UnboxingStationContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.BoosterPackItem;
import selnenor.vault.item.JewelPouchItem;
import selnenor.vault.util.BlockHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class UnboxingStationBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Both shapes are 4 units tall. SHAPE_SN spans x 2 to 14 and all of z, and SHAPE_EW is the
     * same box turned a quarter, so each is 12 wide across the axis the block faces sideways to.
     */
    public static final VoxelShape SHAPE_SN = Block.m_49796_(2.0D, 0.0D, 0.0D, 14.0D, 4.0D, 16.0D);
    public static final VoxelShape SHAPE_EW = Block.m_49796_(0.0D, 0.0D, 2.0D, 16.0D, 4.0D, 14.0D);

    public UnboxingStationBlock() {
        super(Properties.m_60939_(Material.f_76320_)
                .m_60913_(1f, 2)
                .m_60955_());

        // Defaulting to NORTH means a state built without placement context still resolves to
        // SHAPE_SN.
        this.m_49959_(this.m_49966_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here before the default state or m_5573_ can set it.
        builder.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The context direction is stored as is; the wardrobe block passes the same call through
        // m_122424_ first.
        Direction direction = context.m_8125_();
        return this.m_49966_().m_61124_(FACING, direction);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Tile data comes from the stack before the owner check, so an owner saved in the item
        // survives re-placement and only an ownerless station is claimed.
        if (!level.f_46443_) {
            if (level.m_7702_(pos) instanceof UnboxingStationTileEntity tileEntity) {
                tileEntity.loadFromItem(stack);
                // A null placer leaves the owner null, which locks out every player in both
                // m_6227_ and canEntityDestroy.
                if (tileEntity.getOwnerId() == null && placer != null) {
                    tileEntity.setOwnerId(placer.m_142081_());
                }
                // One update after both the load and the owner change carries both to clients.
                tileEntity.sendUpdates();
            }
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        final Direction facing = state.m_61143_(FACING);
        // For example, facing EAST fails both tests and gets SHAPE_EW.
        return facing == Direction.NORTH || facing == Direction.SOUTH ? SHAPE_SN : SHAPE_EW;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Every early exit still returns SUCCESS, so a click by a non-owner is consumed without
        // doing anything.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        BlockEntity tile = level.m_7702_(pos);
        if (!(tile instanceof UnboxingStationTileEntity unboxingStationTile)) return InteractionResult.SUCCESS;
        // A null owner fails the first test, so an ownerless station ignores every player.
        if (unboxingStationTile.getOwnerId() == null || !unboxingStationTile.getOwnerId().equals(serverPlayer.m_142081_())) {
            return InteractionResult.SUCCESS;
        }

        // If player is holding booster pack / jewel pouch → insert into input slot
        ItemStack heldItem = player.m_21120_(hand);
        // Only these two item types take the insert path; any other held item, or an empty hand,
        // falls through to the menu.
        if (heldItem.m_41720_() instanceof BoosterPackItem || heldItem.m_41720_() instanceof JewelPouchItem) {
            // A station that cannot accept more consumes the click without opening the menu.
            if (!unboxingStationTile.canAcceptMore()) return InteractionResult.SUCCESS;

            // Find empty input slot
            for (int i = 0; i < unboxingStationTile.getInput().m_6643_(); i++) {
                ItemStack slotStack = unboxingStationTile.getInput().m_8020_(i);
                // The first slot that is both empty and accepted by the input's own m_7013_ check
                // gets the item; occupied slots are skipped.
                if (slotStack.m_41619_() && unboxingStationTile.getInput().m_7013_(i, heldItem)) {
                    // At most one insert happens per click, because the method returns right after
                    // the first one.
                    ItemStack toInsert = heldItem.m_41777_();
                    toInsert.m_41764_(1);
                    unboxingStationTile.getInput().m_6836_(i, toInsert);
                    // The held stack loses one item unless this ability flag is set, in which case
                    // the player keeps it.
                    if (!player.m_150110_().f_35937_) {
                        heldItem.m_41774_(1);
                    }
                    // The tile is flagged and synced right after the slot changes, before
                    // returning.
                    unboxingStationTile.m_6596_();
                    unboxingStationTile.sendUpdates();
                    return InteractionResult.SUCCESS;
                }
            }
            // No free, accepting slot means nothing changes and no menu opens.
            return InteractionResult.SUCCESS;
        }

        // Otherwise open GUI
        unboxingStationTile.sendUpdates();
        NetworkHooks.openGui(serverPlayer, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return UnboxingStationBlock.this.m_49954_();
            }

            @Nullable
            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
                // The menu is built from level and pos here, and the extra data sent to the client
                // is only that same pos.
                return new UnboxingStationContainer(containerId, level, pos, inventory);
            }
        }, buffer -> buffer.m_130064_(pos));

        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_5707_(Level world, BlockPos pos, BlockState state, Player player) {
        // The drop spawns at the block centre, 0.5 added on each axis; for example, pos (10, 64,
        // -3) spawns it at (10.5, 64.5, -2.5). super runs in every case.
        if (!world.f_46443_ && world.m_7702_(pos) instanceof UnboxingStationTileEntity tileEntity) {
            ItemStack stack = new ItemStack(this);
            tileEntity.m_187476_(stack);

            ItemEntity itemEntity = new ItemEntity(world, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
            itemEntity.m_32060_();
            world.m_7967_(itemEntity);
        }
        super.m_5707_(world, pos, state, player);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Only players are checked; other entities and other tiles fall through to super. A player
        // who is not the owner, or any player when the owner is null, is refused.
        if (level.m_7702_(pos) instanceof UnboxingStationTileEntity tileEntity) {
            if (entity instanceof Player player) {
                if (tileEntity.getOwnerId() == null || !tileEntity.getOwnerId().equals(player.m_142081_())) {
                    return false;
                }
            }
        }
        return super.canEntityDestroy(state, level, pos, entity);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The block entity type, the registered type and the tick method are all handed to
        // BlockHelper, which builds the ticker.
        return BlockHelper.getTicker(type, ModBlocks.UNBOXING_STATION_TILE_ENTITY, UnboxingStationTileEntity::tick);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        return ModBlocks.UNBOXING_STATION_TILE_ENTITY.m_155264_(blockPos, blockState);
    }
}
