/*
 * Defines a chest block whose behaviour splits on the STORAGE state flag. Storage-flagged states
 * get a VaultStorageChestTileEntity and open through that entity. Their mining speed comes from a
 * fixed-hardness formula, and the entity decides explosion resistance, entity breaking, spilling
 * on removal and the comparator signal. Other states use VaultChestTileEntity: locked vault chests
 * refuse interaction, and step-breaking chests give up one stack per break until empty. STORAGE is
 * fixed at placement from VaultStorageChestKind, and m_142194_, m_6227_ and m_7246_ each read it
 * back from the state, so the state and the entity class stay paired.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.block.entity.VaultStorageChestTileEntity;
import selnenor.vault.block.storage.VaultStorageChestKind;
import selnenor.vault.container.inventory.VaultBarrelContainer;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.BlockHelper;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeHooks;

public class VaultChestBlock extends ChestBlock {
    /**
     * Extra state property whose values are the serialized names of Variant; placement always
     * starts it at NORMAL.
     */
    public static final EnumProperty<Variant> VARIANT = EnumProperty.m_61587_("variant", Variant.class);
    /**
     * True when the placed block acts as a storage chest; it selects the tile entity class and
     * most of the overridden behaviour below.
     */
    public static final BooleanProperty STORAGE = BooleanProperty.m_61465_("storage");

    /**
     * Fixed hardness used only by the storage-chest mining formula in m_5880_, in place of the
     * block's own hardness.
     */
    public static final float STORAGE_CHEST_HARDNESS = 0.3F;
    /**
     * Returned as the explosion resistance when a storage chest entity reports that it resists
     * explosions.
     */
    private static final float BLAST_PROOF_EXPLOSION_RESISTANCE = 3_600_000.0F;

    /**
     * Stat type supplied at construction and exposed through getType.
     */
    private final VaultChestType type;
    /**
     * When true, m_6227_ refuses non-bypassing players on vault chest entities.
     */
    private final boolean locked;
    /**
     * Chooses between the animated entity renderer and a plain model in m_7514_.
     */
    private final boolean dynamicRenderer;

    /**
     * The entity type supplier is handed to the superclass unevaluated, so the registry field it
     * reads need not be filled yet when the block is built.
     */
    protected VaultChestBlock(VaultChestType type, boolean locked, boolean dynamicRenderer, Properties builder, Supplier<BlockEntityType<? extends ChestBlockEntity>> tileSupplier) {
        super(builder, tileSupplier);
        this.type = type;
        this.locked = locked;
        this.dynamicRenderer = dynamicRenderer;
        // Every new block starts with STORAGE false in its default state; placement may later set
        // it true.
        this.m_49959_(this.m_49966_().m_61124_(STORAGE, false));
    }

    /**
     * Uses the shared vault chest entity type supplier and leaves locking and rendering to the
     * caller.
     */
    public VaultChestBlock(VaultChestType type, boolean locked, boolean dynamicRenderer, Properties builder) {
        this(type, locked, dynamicRenderer, builder, () -> ModBlocks.VAULT_CHEST_TILE_ENTITY);
    }

    /**
     * Shorthand for an unlocked chest drawn with the dynamic renderer.
     */
    public VaultChestBlock(VaultChestType type, Properties builder) {
        this(type, false, true, builder, () -> ModBlocks.VAULT_CHEST_TILE_ENTITY);
    }

    @Override
    protected void m_7926_(@Nonnull StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // VARIANT and STORAGE must be registered here, or reading them from a state of this block
        // throws.
        builder.m_61104_(VARIANT, STORAGE);
    }

    /**
     * The block type is checked first so STORAGE is only read from states that carry the property.
     */
    public static boolean isPlacedStorageChest(BlockState state) {
        return state.m_60734_() instanceof VaultChestBlock && state.m_61143_(STORAGE);
    }

    public boolean hasDynamicRenderer() {
        return this.dynamicRenderer;
    }

    public VaultChestType getType() {
        return this.type;
    }

    /**
     * Step breaking applies only when the entity reports itself as a vault chest and this block is
     * one of five specific registered instances; every other chest breaks normally.
     */
    public boolean hasStepBreaking(VaultChestTileEntity tileEntity) {
        if (!tileEntity.isVaultChest()) {
            return false;
        } else {
            return this == ModBlocks.GILDED_CHEST
                    || this == ModBlocks.LIVING_CHEST
                    || this == ModBlocks.ORNATE_CHEST
                    || this == ModBlocks.FLESH_CHEST
                    || this == ModBlocks.ENIGMA_CHEST;
        }
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, InteractionHand pHand, BlockHitResult pHit) {
        // Storage chests bypass the lock check and the superclass, opening only through the
        // entity, and only for a ServerPlayer.
        if (pState.m_61143_(STORAGE)) {
            if (pPlayer instanceof ServerPlayer serverPlayer && pLevel.m_7702_(pPos) instanceof VaultStorageChestTileEntity chest) {
                chest.openFor(serverPlayer);
            }
            // The result is derived from the level flag f_46443_, on both sides, whether or not a
            // menu opened.
            return InteractionResult.m_19078_(pLevel.f_46443_);
        }
        // A locked block refuses use only when the player fails the m_7500_ check and the entity
        // is a vault chest; otherwise the superclass handles it.
        if (isLocked() && !pPlayer.m_7500_() && pLevel.m_7702_(pPos) instanceof VaultChestTileEntity entity && entity.isVaultChest()) {
            return InteractionResult.FAIL;
        }
        return super.m_6227_(pState, pLevel, pPos, pPlayer, pHand, pHit);
    }

    @Nullable
    @Override
    public <A extends BlockEntity> BlockEntityTicker<A> m_142354_(Level pLevel, BlockState pBlockState, BlockEntityType<A> pType) {
        // Storage chest entities get the ChestBlockEntity ticker and other entities the
        // VaultChestTileEntity tick; each ticker is passed only when the level flag f_46443_ is
        // set, otherwise null.
        if (pType == ModBlocks.VAULT_STORAGE_CHEST_TILE_ENTITY) {
            return BlockHelper.getTicker(
                    pType,
                    ModBlocks.VAULT_STORAGE_CHEST_TILE_ENTITY,
                    pLevel.f_46443_ ? ChestBlockEntity::m_155343_ : null
            );
        }
        return BlockHelper.getTicker(
                pType,
                ModBlocks.VAULT_CHEST_TILE_ENTITY,
                pLevel.f_46443_ ? VaultChestTileEntity::tick : null
        );
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level world, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // With the level flag set, a storage chest broken by a player failing m_6144_ is not
        // removed: m_5707_ still runs and false is returned.
        if (world.f_46443_ && state.m_61143_(STORAGE) && !player.m_6144_()) {
            m_5707_(world, pos, state, player);
            return false;
        }
        BlockEntity te = world.m_7702_(pos);
        // Players passing m_7500_ skip the step-breaking path and break the chest outright through
        // the superclass.
        if (te instanceof VaultChestTileEntity chest && !player.m_7500_()) {
            if (!hasStepBreaking(chest))
                return super.onDestroyedByPlayer(state, world, pos, player, willHarvest, fluid);

            // An emptied step-breaking chest breaks normally, ending the cycle of one stack per
            // break.
            if (!chest.hasItemsLeft())
                return super.onDestroyedByPlayer(state, world, pos, player, willHarvest, fluid);

            // While items remain, m_5707_ runs and true is returned instead of calling the
            // superclass, and m_6240_ then drops only one stack.
            m_5707_(world, pos, state, player);
            return true;
        }

        return super.onDestroyedByPlayer(state, world, pos, player, willHarvest, fluid);
    }

    @Override
    public void m_6240_(Level world, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity te, ItemStack stack) {
        // Non-step-breaking chest entities and any other entity fall through to the superclass.
        if (te instanceof VaultChestTileEntity chestTileEntity) {
            if (!hasStepBreaking(chestTileEntity)) {
                super.m_6240_(world, player, pos, state, te, stack);
                return;
            } else {
                // Stat and the m_36399_ value are applied by hand because the superclass is
                // skipped on this path.
                player.m_36246_(Stats.f_12949_.m_12902_(this));
                player.m_36399_(0.005F);

                // Step-breaking chests drop only their first non-empty stack per break
                if (te instanceof VaultChestTileEntity chest) {
                    // Scans slots in index order; with stacks in slots 2 and 5, one break drops
                    // slot 2 and clears it, the next drops slot 5.
                    for (int slot = 0; slot < chest.m_6643_(); slot++) {
                        ItemStack invStack = chest.m_8020_(slot);
                        if (!invStack.m_41619_()) {
                            m_49840_(world, pos, invStack);
                            chest.m_6836_(slot, ItemStack.f_41583_);
                            return;
                        }
                    }
                }
            }

            // An all-empty inventory reaches here and drops nothing.
            return;
        }

        super.m_6240_(world, player, pos, state, te, stack);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType pathType) {
        // Reports false for every pathfinding type, so path computation never treats this block as
        // passable.
        return false;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        // Entity class follows STORAGE, matching the instanceof checks on
        // VaultStorageChestTileEntity used throughout this class.
        if (pState.m_61143_(STORAGE)) {
            return new VaultStorageChestTileEntity(pPos, pState);
        }
        return new VaultChestTileEntity(pPos, pState);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A null state from the superclass means placement is refused and is passed on unchanged.
        BlockState state = super.m_5573_(context);
        if (state == null) {
            return null;
        }
        // Forces a single chest and the NORMAL variant; STORAGE depends only on whether
        // VaultStorageChestKind maps this block, not on the placement context.
        return state.m_61124_(f_51479_, ChestType.SINGLE)
                .m_61124_(VARIANT, Variant.NORMAL)
                .m_61124_(STORAGE, VaultStorageChestKind.forChestBlock(this).isPresent());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Ownership is recorded only when the level flag is unset, a placer exists and the placed
        // entity is a storage chest.
        if (!level.f_46443_
                && placer != null
                && level.m_7702_(pos) instanceof VaultStorageChestTileEntity chest) {
            chest.setOwner(placer.m_142081_());
        }
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Non-storage states keep the superclass mining speed.
        if (!state.m_61143_(STORAGE)) {
            return super.m_5880_(state, player, level, pos);
        }
        // Divides dig speed by the fixed hardness and a tool factor: dig speed 1.0 with the
        // correct tool gives 1/0.3/30 ≈ 0.111, reaching 1 after 9 accumulations; without it
        // 1/0.3/100 ≈ 0.033, taking 30.
        int toolFactor = ForgeHooks.isCorrectToolForDrops(state, player) ? 30 : 100;
        return player.getDigSpeed(state, pos) / STORAGE_CHEST_HARDNESS / toolFactor;
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // The entity decides resistance per position, so two storage chests of one block type can
        // differ.
        if (level.m_7702_(pos) instanceof VaultStorageChestTileEntity chest && chest.resistsExplosions()) {
            return BLAST_PROOF_EXPLOSION_RESISTANCE;
        }
        return super.getExplosionResistance(state, level, pos, explosion);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // An entity is refused breaking only when the storage chest reports itself too full;
        // otherwise the superclass decides.
        if (level.m_7702_(pos) instanceof VaultStorageChestTileEntity chest && chest.isTooFullToBreak()) {
            return false;
        }
        return super.canEntityDestroy(state, level, pos, entity);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Spilling runs only when the block changes to a different block, not on a state change of
        // the same block, and before the superclass handling so the entity is still found at pos.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof VaultStorageChestTileEntity chest) {
            chest.spillContentsAndDetach();
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // Storage chests supply their own comparator signal; other chests use the superclass
        // value.
        if (level.m_7702_(pos) instanceof VaultStorageChestTileEntity chest) {
            return chest.getComparatorSignal();
        }
        return super.m_6782_(state, level, pos);
    }

    @Nullable
    @Override
    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        // Storage chests never get a menu here; they open through openFor in m_6227_.
        if (state.m_61143_(STORAGE)) {
            return null;
        }
        // Non-vault chest entities get a menu sized by slot count: 36, 45 and 54 pick fixed menu
        // types, any other count the default, and rows are always size/9, so 27 slots give 3 rows.
        if(level.m_7702_(pos) instanceof VaultChestTileEntity tileEntity && !tileEntity.isVaultChest()) {
            return new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return tileEntity.m_5446_();
                }

                @org.jetbrains.annotations.Nullable
                @Override
                public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
                    // Returns null when the entity's player check fails.
                    if (tileEntity.m_7525_(player)) {
                        MenuType<ChestMenu> menuType;
                        switch (tileEntity.m_6643_()) {
                            case 36:
                                menuType = MenuType.f_39960_;
                                break;
                            case 45:
                                menuType = MenuType.f_39961_;
                                break;
                            case 54:
                                menuType = MenuType.f_39962_;
                                break;
                            default:
                                menuType = MenuType.f_39959_;
                        }
                        int rows = tileEntity.m_6643_() / 9;
                        // A VaultBarrelBlock state wraps the same menu type and rows in
                        // VaultBarrelContainer instead of ChestMenu.
                        if(state.m_60734_() instanceof VaultBarrelBlock barrel) {
                            return new VaultBarrelContainer(menuType, containerId, inventory, tileEntity, rows);
                        }

                        return new ChestMenu(menuType, containerId, inventory, tileEntity, rows);
                    } else {
                        return null;
                    }
                }
            };
        }
        
        // The placeable chests and strongboxes listed here mark the entity hidden as soon as a
        // menu provider is requested, before any menu opens.
        if ((state.m_60734_() == ModBlocks.ALTAR_CHEST_PLACEABLE
                || state.m_60734_() == ModBlocks.GILDED_CHEST_PLACEABLE
                || state.m_60734_() == ModBlocks.LIVING_CHEST_PLACEABLE
                || state.m_60734_() == ModBlocks.ORNATE_CHEST_PLACEABLE
                || state.m_60734_() == ModBlocks.HARDENED_CHEST_PLACEABLE
                || state.m_60734_() == ModBlocks.FLESH_CHEST_PLACEABLE
                || state.m_60734_() == ModBlocks.ENIGMA_CHEST_PLACEABLE
                || state.m_60734_() == ModBlocks.TREASURE_CHEST_PLACEABLE
                || state.m_60734_() == ModBlocks.WOODEN_CHEST_PLACEABLE
                || state.m_60734_() == ModBlocks.ORNATE_STRONGBOX
                || state.m_60734_() == ModBlocks.GILDED_STRONGBOX
                || state.m_60734_() == ModBlocks.LIVING_STRONGBOX)

                && level.m_7702_(pos) instanceof VaultChestTileEntity te) {
            te.setHidden(true);
            return new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return te.m_5446_();
                }

                @Nullable
                @Override
                public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
                    if (te.m_7525_(player)) {
                        // Unlike the branch above, rows are fixed per case, so unlisted slot
                        // counts always get a 3-row menu regardless of size.
                        switch (te.m_6643_()) {
                            case 36:
                                return new ChestMenu(MenuType.f_39960_, containerId, playerInventory, te, 4);
                            case 45:
                                return new ChestMenu(MenuType.f_39961_, containerId, playerInventory, te, 5);
                            case 54:
                                return new ChestMenu(MenuType.f_39962_, containerId, playerInventory, te, 6);
                            default:
                                return new ChestMenu(MenuType.f_39959_, containerId, playerInventory, te, 3);
                        }
                    } else {
                        return null;
                    }
                }
            };
        }

        // The treasure chest calls m_59640_ on the entity for the opening player before building a
        // standard chest menu.
        if (this == ModBlocks.TREASURE_CHEST && level.m_7702_(pos) instanceof ChestBlockEntity chest) {
            return new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return chest.m_5446_();
                }
                @Nullable
                @Override
                public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
                    if (chest.m_7525_(player)) {
                        chest.m_59640_(player);
                        return ChestMenu.m_39246_(containerId, playerInventory, chest);
                    } else {
                        return null;
                    }
                }
            };
        }

        // All remaining cases, including vault chests outside the lists above, use the superclass
        // provider.
        return super.m_7246_(state, level, pos);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // ENTITYBLOCK_ANIMATED leaves drawing to the entity renderer; MODEL uses the static block
        // model.
        return dynamicRenderer ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.MODEL;
    }

    /**
     * Values of the VARIANT state property; m_7912_ returns the name written for each value.
     */
    public static enum Variant implements StringRepresentable {
        NORMAL("normal"),
        PRESENT("present"),
        BOW("bow");

        private final String serializedName;

        private Variant(String pSerializedName) {
            this.serializedName = pSerializedName;
        }

        @Override
        @Nonnull
        public String m_7912_() {
            return this.serializedName;
        }
    }
}
