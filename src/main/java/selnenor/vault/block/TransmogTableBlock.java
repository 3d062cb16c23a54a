/*
 * Provides the rotatable transmog table block. On the server it opens its block entity's menu, and
 * when the block is removed it spills that entity's inventory. Its static canTransmogModel decides
 * whether a player may apply a model. checkModelAccess looks the id up in the armor, sword, axe,
 * focus, wand, shield and magnet registries, in that order, and applies the entitlement rules of
 * the first match. Only when no such rule applies does the caller's discovery predicate decide.
 * Placement stores a facing, rotation turns it, and a fixed four-box shape is returned for every
 * state.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.TransmogTableTileEntity;
import selnenor.vault.container.inventory.TransmogTableInventory;
import selnenor.vault.dynamodel.model.armor.ArmorModel;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;
import selnenor.vault.dynamodel.model.item.HandHeldModel;
import selnenor.vault.dynamodel.model.item.PlainItemModel;
import selnenor.vault.dynamodel.model.item.shield.ShieldModel;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.www.Reward;
import selnenor.vault.www.RewardsManager;
import selnenor.vault.www.patreon.PatreonManager;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkHooks;

public class TransmogTableBlock extends Block implements EntityBlock {

    /**
     * FACING is the only state property, registered in m_7926_; both placement and rotation write
     * it.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * Union of four boxes measured in sixteenths of a block, from top to bottom: a full-width slab
     * from y 13 to 16, a 4–12 neck from 11 to 13, a 5–11 column from 2 to 11, and a 3–13 base from
     * 0 to 2.
     */
    public static final VoxelShape SHAPE = Shapes.m_83124_(Block.m_49796_(0.0D, 13.0D, 0.0D, 16.0D, 16.0D, 16.0D), Block.m_49796_(4.0D, 11.0D, 4.0D, 12.0D, 13.0D, 12.0D), Block.m_49796_(5.0D, 2.0D, 5.0D, 11.0D, 11.0D, 11.0D), Block.m_49796_(3.0D, 0.0D, 3.0D, 13.0D, 2.0D, 13.0D));

    public TransmogTableBlock() {
        super(Properties.m_60939_(Material.f_76278_).m_60978_(0.5F).m_60953_((state) -> 1).m_60955_());
    }

    /**
     * Explicit entitlement wins over discovery. A model that requires ownership is refused even if
     * the player has discovered it, while an ungated or unknown id falls through to isDiscovered.
     */
    public static boolean canTransmogModel(Player player, Predicate<ResourceLocation> isDiscovered, ResourceLocation modelId) {
        Boolean allowed = checkModelAccess(player, modelId);
        if (allowed != null) return allowed;

        return isDiscovered.test(modelId);
    }

    /**
     * Adapts a collection to the predicate overload by using contains as the test, so both forms
     * give the same answer for the same set of ids.
     */
    @Deprecated(since = "4.0.3", forRemoval = true)
    public static boolean canTransmogModel(Player player, Collection<net.minecraft.resources.ResourceLocation> discoveredModelIds, net.minecraft.resources.ResourceLocation modelId) {
        return canTransmogModel(player, discoveredModelIds::contains, modelId);
    }

    /**
     * @return {@code true} if the player may use the model, {@code false} if they must not, or {@code null} when
     * no entitlement gate applies and the caller should fall back to its own discovery check
     */
    @Nullable
    private static Boolean checkModelAccess(Player player, ResourceLocation modelId) {
        UUID playerId = player.m_142081_();

        PatreonManager.getInstance().getPlayerData(playerId);
        // Reward data is fetched once, up front, and reused by whichever registry branch matches.
        Reward rewards = RewardsManager.getInstance().getRewardData(playerId);

        // Registries are probed in a fixed order and the first one holding the id decides, so an
        // id present in several registries is judged only by the earliest. Within a branch,
        // doesRequire is checked before doesRequireRewards, so a model with both flags is judged
        // by canObtain alone.
        Optional<ArmorPieceModel> armorPiece = ModDynamicModels.Armor.PIECE_REGISTRY.get(modelId);
        if (armorPiece.isPresent()) {
            ArmorModel armorModel = armorPiece.get().getArmorModel();
            if (armorModel.getModelProperties().doesRequire()) {
                return armorModel.getModelProperties().canObtain(playerId);
            } else if (armorModel.getModelProperties().doesRequireRewards()) {
                return rewards.hasModel(Reward.ArmorPiece.ARMOR, armorModel.getId());
            }
            // A matched model with neither flag returns null, so discovery decides and later
            // registries are never consulted.
            return null;
        }

        Optional<HandHeldModel> sword = ModDynamicModels.Swords.REGISTRY.get(modelId);
        if (sword.isPresent()) {
            HandHeldModel model = sword.get();
            if (model.getModelProperties().doesRequire()) {
                return model.getModelProperties().canObtain(playerId);
            } else if (model.getModelProperties().doesRequireRewards()) {
                return rewards.hasModel(Reward.ArmorPiece.SWORD, model.getId());
            }
            return null;
        }

        Optional<HandHeldModel> axe = ModDynamicModels.Axes.REGISTRY.get(modelId);
        if (axe.isPresent()) {
            HandHeldModel model = axe.get();
            if (model.getModelProperties().doesRequire()) {
                return model.getModelProperties().canObtain(playerId);
            } else if (model.getModelProperties().doesRequireRewards()) {
                return rewards.hasModel(Reward.ArmorPiece.AXE, model.getId());
            }
            return null;
        }

        Optional<PlainItemModel> focus = ModDynamicModels.Focus.REGISTRY.get(modelId);
        if (focus.isPresent()) {
            PlainItemModel model = focus.get();
            if (model.getModelProperties().doesRequire()) {
                return model.getModelProperties().canObtain(playerId);
            } else if (model.getModelProperties().doesRequireRewards()) {
                return rewards.hasModel(Reward.ArmorPiece.FOCUS, model.getId());
            }
            return null;
        }

        Optional<PlainItemModel> wand = ModDynamicModels.Wands.REGISTRY.get(modelId);
        if (wand.isPresent()) {
            PlainItemModel model = wand.get();
            if (model.getModelProperties().doesRequire()) {
                return model.getModelProperties().canObtain(playerId);
            } else if (model.getModelProperties().doesRequireRewards()) {
                return rewards.hasModel(Reward.ArmorPiece.WAND, model.getId());
            }
            return null;
        }

        Optional<ShieldModel> shield = ModDynamicModels.Shields.REGISTRY.get(modelId);
        if (shield.isPresent()) {
            ShieldModel model = shield.get();
            if (model.getModelProperties().doesRequire()) {
                return model.getModelProperties().canObtain(playerId);
            } else if (model.getModelProperties().doesRequireRewards()) {
                return rewards.hasModel(Reward.ArmorPiece.SHIELD, model.getId());
            }
            return null;
        }

        Optional<PlainItemModel> magnet = ModDynamicModels.Magnets.REGISTRY.get(modelId);
        if (magnet.isPresent()) {
            PlainItemModel model = magnet.get();
            if (model.getModelProperties().doesRequire()) {
                return model.getModelProperties().canObtain(playerId);
            } else if (model.getModelProperties().doesRequireRewards()) {
                return rewards.hasModel(Reward.ArmorPiece.MAGNET, model.getId());
            }
            return null;
        }

        // An id found in no registry also defers to discovery.
        return null;
    }

    private static long hashId(UUID id) {
        return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
    }

    /**
     * Faces the opposite of the placing player's horizontal direction, so the table's front points
     * back at them.
     */
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * The client answers SUCCESS at once. On the server, only a ServerPlayer at a
     * TransmogTableTileEntity gets the menu, and every other path also reports SUCCESS without
     * doing anything.
     */
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player, InteractionHand handIn, BlockHitResult hit) {
        if (world.m_5776_()) {
            return InteractionResult.SUCCESS;
        } else if (player instanceof ServerPlayer) {
            ServerPlayer sPlayer = (ServerPlayer) player;
            BlockEntity tile = world.m_7702_(pos);
            if (tile instanceof TransmogTableTileEntity) {
                TransmogTableTileEntity transmogTableTileEntity = (TransmogTableTileEntity) tile;
                // The block position is written into the open-menu buffer so the client side can
                // find the same block entity for its menu.
                NetworkHooks.openGui(sPlayer, transmogTableTileEntity, (buffer) -> {
                    buffer.m_130064_(pos);
                });
                return InteractionResult.SUCCESS;
            } else {
                return InteractionResult.SUCCESS;
            }
        } else {
            return InteractionResult.SUCCESS;
        }
    }

    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Maps the stored facing through the rotation; for example, NORTH under a clockwise
        // quarter turn becomes EAST.
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING});
    }

    /**
     * Returning false for every pathfinding type keeps mobs from planning routes through the
     * table.
     */
    public boolean m_7357_(BlockState state, BlockGetter worldIn, BlockPos pos, PathComputationType type) {
        return false;
    }

    @OnlyIn(Dist.CLIENT)
    public int getDustColor(BlockState state, BlockGetter reader, BlockPos pos) {
        // Dust particles use the colour of this state's map colour.
        return state.m_60780_(reader, pos).f_76396_;
    }

    @Nullable
    public BlockEntity m_142194_(@Nonnull BlockPos pos, @Nonnull BlockState state) {
        return ModBlocks.TRANSMOG_TABLE_TILE_ENTITY.m_155264_(pos, state);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block itself changes; a state-only change such as a new facing keeps
        // the entity and its items.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof TransmogTableTileEntity) {
                TransmogTableTileEntity transmogTableTileEntity = (TransmogTableTileEntity) blockEntity;
                TransmogTableInventory inventory = transmogTableTileEntity.getInternalInventory();
                // The output slot is emptied first, so only the remaining slots are scattered into
                // the world by the drop that follows.
                inventory.m_6836_(inventory.outputSlotIndex(), ItemStack.f_41583_);
                Containers.m_19002_(level, pos, inventory);
                // Neighbours and comparators are told the contents changed, because the inventory
                // has just been emptied.
                level.m_46717_(pos, this);
            }

            // Calling super last keeps the block entity readable during the drop; for a same-block
            // state change, super is not called at all.
            super.m_6810_(state, level, pos, newState, isMoving);
        }
    }
}
