/*
 * Turns a spirit carried by a player into data held in a SpiritExtractorTileEntity, turns that
 * data back into a spirit, and otherwise opens the extractor's menu. Using the block while the
 * first entity in player.m_20197_() is a SpiritEntity copies that spirit's profile, items,
 * snapshots, levels, recyclable flag and bonus into the tile and then discards the entity. Using
 * it with the m_6144_ and empty m_21206_ checks passing on a filled tile spawns a new spirit from
 * the stored data. The tile's game profile is the shared marker of whether a spirit is stored.
 * Breaking drops an item that carries the tile's saved data under BlockEntityTag, and placing that
 * item loads the data back.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.SpiritExtractorTileEntity;
import selnenor.vault.container.SpiritExtractorContainer;
import selnenor.vault.entity.entity.SpiritEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEntities;
import selnenor.vault.util.BlockHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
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
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class SpiritExtractorBlock extends Block implements EntityBlock{

    /**
     * FACING is the only state property; the constructor defaults it to NORTH and m_5573_ sets it
     * on placement.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Key under which m_7381_ stores the tile's saved compound on the dropped item; m_6402_ checks
     * the same text as a literal before reading it back through this constant.
     */
    private static final String BLOCK_ENTITY_TAG = "BlockEntityTag";

    public SpiritExtractorBlock() {
        super(Properties.m_60939_(Material.f_76278_).m_60913_(0.5F, 3600000F).m_60955_());
        // Every state starts facing NORTH until placement overrides it.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or the m_61124_(FACING, ...) calls in the constructor
        // and placement would set a property the state does not have.
        builder.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing comes from context.m_8125_() passed through m_122424_().
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return new SpiritExtractorTileEntity(pPos, pState);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape voxelshape = Shapes.m_83040_();

        // Three boxes in block units are combined with BooleanOp.f_82695_: a full-width top plate
        // from y 0.375 to 0.5, a full-width bottom plate from y 0 to 0.125, and a middle piece
        // between them inset by 0.0625 on every side (0.0625 to 0.9375). Nothing rises above half
        // a block.
        voxelshape = Shapes.m_83113_(voxelshape, Shapes.m_83048_(0.0D, 0.375D, 0.0D, 1.0D, 0.5D, 1.0D), BooleanOp.f_82695_);//top
        voxelshape = Shapes.m_83113_(voxelshape, Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D, 0.125D, 1.0D), BooleanOp.f_82695_);//bottom
        voxelshape = Shapes.m_83113_(voxelshape, Shapes.m_83048_(0.0625D, 0.125D, 0.0625D, 0.9375D, 0.375D, 0.9375D), BooleanOp.f_82695_);//mid


        return voxelshape;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
        // Hands BlockHelper.getTicker the extractor's tile type and its static tick; what comes
        // back for other types is decided by that helper.
        return BlockHelper.getTicker(pBlockEntityType, ModBlocks.SPIRIT_EXTRACTOR_TILE_ENTITY, (pLevel1, pPos, pState1, pBlockEntity) -> SpiritExtractorTileEntity.tick(pLevel1, pPos, pState1, pBlockEntity));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockEntity tile = level.m_7702_(pos);

        // Any other tile at pos, or none at all, falls back to the default handling.
        if(!(tile instanceof SpiritExtractorTileEntity spiritExtractorTile)) return super.m_6227_(state, level, pos, player, hand, hit);

        // Only the first entity in the list is examined; a spirit further down the list takes the
        // menu branch instead.
        if(!player.m_20197_().isEmpty() && player.m_20197_().get(0) instanceof SpiritEntity spirit) {
                        // SUCCESS is returned on this side before the occupancy check, so FAIL is
                        // only ever produced where m_5776_() is false.
                        if(level.m_5776_()) {
                            return InteractionResult.SUCCESS;
                        }
                        // One spirit per extractor: a present profile means the slot is taken, and
                        // the carried spirit is left untouched.
                        if(hasSpiritAlready(spiritExtractorTile)) {
                            return InteractionResult.FAIL;
                        }
                        // A spirit with no profile leaves the tile's profile empty, so the tile
                        // still counts as free after the deposit.
                        spirit.getGameProfile().ifPresent(spiritExtractorTile::setGameProfile);
                        spiritExtractorTile.setItems(spirit.getItems());
                        spiritExtractorTile.setInventorySnapshot(spirit.getInventorySnapshot());
                        spiritExtractorTile.setJoinInventorySnapshot(spirit.getJoinInventorySnapshot());
                        spiritExtractorTile.setVaultLevel(spirit.getVaultLevel());
                        spiritExtractorTile.setPlayerLevel(spirit.getPlayerLevel());
                        spiritExtractorTile.setRecyclable(spirit.isRecyclable());
                        spiritExtractorTile.setRescuedBonus(spirit.getRescuedBonus());
                        // Called with identical old and new state, after every field has been
                        // copied.
                        level.m_7260_(pos, state, state, 3);
                        // The entity is discarded only once its data sits in the tile.
                        spirit.m_142687_(Entity.RemovalReason.DISCARDED);
                        return InteractionResult.SUCCESS;
        } else {
            if (level.m_5776_()) {
                return InteractionResult.SUCCESS;
            }

            // All four conditions must hold, including a stored profile; if any fails the menu
            // opens instead, so an empty extractor always opens its menu.
            if(player.m_6144_() && player.m_21206_().m_41619_() && player.m_20197_().isEmpty() && spiritExtractorTile.getGameProfile().isPresent()) {
                pickupSpirit(player, spiritExtractorTile );
            } else {
                // The cast relies on the m_5776_() return above having already handled the other
                // side.
                this.openGui(pos, (ServerPlayer) player);
            }
            return InteractionResult.SUCCESS;
        }
    }

    /**
     * Spawns a fresh SPIRIT entity at player.m_142538_() with MobSpawnType.EVENT, copies the
     * tile's data onto it, hands it to the player and then clears the tile. If the spawn does not
     * yield a SpiritEntity, nothing is handed over and the tile keeps its data.
     */
    private void pickupSpirit(Player player, SpiritExtractorTileEntity spiritExtractorTile) {
        Entity entity = ModEntities.SPIRIT.m_20592_( (ServerLevel) player.f_19853_, null, null, player.m_142538_(), MobSpawnType.EVENT, false, false);
        if(entity instanceof SpiritEntity spirit) {
            spiritExtractorTile.getGameProfile().ifPresent(spirit::setGameProfile);
            spirit.setVaultLevel(spiritExtractorTile.getVaultLevel());
            spirit.setPlayerLevel(spiritExtractorTile.getPlayerLevel());
            spirit.setItems(spiritExtractorTile.getItems());
            spirit.setInventorySnapshot(spiritExtractorTile.getInventorySnapshot());
            spirit.setJoinInventorySnapshot(spiritExtractorTile.getJoinInventorySnapshot());
            spirit.setRescuedBonus(spiritExtractorTile.getRescuedBonus());
            spirit.putInPlayersHand(player);
            // The tile is cleared last, so its data is only dropped once a spirit has received it.
            spiritExtractorTile.removeSpirit();
        }
    }

    /**
     * The position is passed to NetworkHooks.openGui as extra data, and the same pos is given to
     * SpiritExtractorContainer along with the window id and inventory.
     */
    private void openGui(BlockPos pos, ServerPlayer player) {
        NetworkHooks.openGui(player, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return new TextComponent("Spirit Extractor");
            }

            @Override
            public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player player) {
                return new SpiritExtractorContainer(windowId, inventory, pos);
            }
        }, pos);
    }
    /**
     * Occupied exactly when a game profile is present; only the deposit path calls this, while the
     * pickup path checks the profile directly.
     */
    private boolean hasSpiritAlready(SpiritExtractorTileEntity spiritExtractorTile) {
        return spiritExtractorTile.getGameProfile().isPresent();
    }

    @Override
    public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
        // The tag is null for a stack that carries no data, which the null check covers.
        CompoundTag compoundnbt = pStack.m_41783_();
        if (compoundnbt != null && compoundnbt.m_128441_("BlockEntityTag") && pLevel.m_7702_(pPos) instanceof SpiritExtractorTileEntity spiritExtractorTileEntity) {
            // Data is loaded only when the tile at pos really is an extractor.
            spiritExtractorTileEntity.m_142466_(compoundnbt.m_128469_(BLOCK_ENTITY_TAG));
        }
    }

    @Override
    public List<ItemStack> m_7381_(BlockState pState, LootContext.Builder pBuilder) {
        // If the loot context's block entity is not an extractor, the default drops are used.
        BlockEntity blockentity = pBuilder.m_78982_(LootContextParams.f_81462_);
        if (blockentity instanceof SpiritExtractorTileEntity) {
            CompoundTag compoundnbt = blockentity.m_187482_();
            ItemStack itemstack = new ItemStack(this);
            // An empty saved compound is not attached, so the dropped item then carries no
            // BlockEntityTag.
            if (!compoundnbt.m_128456_()) {
                itemstack.m_41700_(BLOCK_ENTITY_TAG, compoundnbt);
            }
            // Only this one stack is returned; default drops are not added for an extractor.
            return List.of(itemstack);
        }
        return super.m_7381_(pState, pBuilder);
    }
}
