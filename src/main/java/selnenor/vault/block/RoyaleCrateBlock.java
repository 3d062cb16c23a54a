/*
 * Models a crate block that releases its contents in five stages, one ItemCategory per stage, and
 * whose item form carries those contents in its tag. Each qualifying server-side interaction drops
 * the items matching the current category, advances OPEN_STATE to the next category and shrinks
 * the outline shape; after the ROYALE_REWARDS stage the block is removed. Breaking the block
 * spawns an item holding the block entity data plus the current open state, and placing that item
 * restores the state. Static helpers build or fill crate item stacks, and serialize each
 * read-modify-write of a stack's BlockEntityTag through a per-crate lock keyed by a UUID stored in
 * the stack.
 */
package selnenor.vault.block;

import selnenor.vault.block.entity.RoyaleCrateBlockEntity;
import selnenor.vault.container.inventory.RoyaleCrateInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModSounds;
import selnenor.vault.tags.ModItemTags;
import selnenor.vault.util.nbt.NBTHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RoyaleCrateBlock extends Block implements EntityBlock {

    // 0 = Decor
    // 1 = Loot Except Gems
    // 2 = Gems
    // 3 = Gear + Pouches
    // 4 = Royale Rewards
    public static final EnumProperty<ItemCategory> OPEN_STATE = EnumProperty.m_61587_("open_state", ItemCategory.class);

    public static final String INV_TAG = "Inventory";

    /**
     * Maps each crate UUID to the monitor object that addItemToCrate and addItem synchronize on;
     * it is a concurrent map because getCrateLock reads it outside any synchronized block.
     */
    private static final Map<UUID, Object> CRATE_LOCKS = new ConcurrentHashMap<>();

    /**
     * Synchronized on the class so two callers cannot each write a different random id into the
     * same untagged stack. The first call stores a new UUID under CrateId and later calls read it
     * back; either way a lock object is registered for that id, so getCrateLock never gets null
     * for it.
     */
    private static synchronized UUID getOrCreateCrateId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();

        if (!tag.m_128403_("CrateId")) {
            UUID id = UUID.randomUUID();
            tag.m_128362_("CrateId", id);
            CRATE_LOCKS.putIfAbsent(id, new Object());
            return id;
        } else {
            UUID id = tag.m_128342_("CrateId");
            CRATE_LOCKS.putIfAbsent(id, new Object());
            return id;
        }
    }

    /**
     * The lock is per crate id, not per stack object: two stacks carrying the same CrateId share
     * one monitor.
     */
    private static Object getCrateLock(ItemStack stack) {
        return CRATE_LOCKS.get(getOrCreateCrateId(stack));
    }

    /**
     * Strength values are 2 and 3600000, and the default state starts at DECOR, the first stage
     * released.
     */
    public RoyaleCrateBlock() {
        super(BlockBehaviour.Properties.m_60939_(Material.f_76279_).m_60913_(2, 3600000).m_60955_());

        this.m_49959_(this.f_49792_.m_61090_().m_61124_(OPEN_STATE, ItemCategory.DECOR));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);

        // Registers OPEN_STATE on the state definition; without it, setting OPEN_STATE on any
        // state of this block would fail.
        builder.m_61104_(OPEN_STATE);
    }

    @Override
    public VoxelShape m_5940_(BlockState blockState, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each later stage returns a smaller box in pixel units. DECOR is the full 16x16x16 cube,
        // GEMS spans 2 to 14 horizontally and is 12 high, and ROYALE_REWARDS spans 3 to 12 and is
        // 9 high. The switch covers all five constants, so it needs no default.
        ItemCategory state = blockState.m_61143_(OPEN_STATE);
        
        return switch (state) {
            case DECOR -> Block.m_49796_(0, 0, 0, 16, 16, 16);
            case LOOT_EXCEPT_GEMS -> Block.m_49796_(1.5, 0, 1.5, 14.5, 13.5, 14.5);
            case GEMS -> Block.m_49796_(2, 0, 2, 14, 12, 14);
            case GEAR_POUCHES -> Block.m_49796_(3, 0, 3, 13, 10, 13);
            case ROYALE_REWARDS -> Block.m_49796_(3, 0, 3, 12, 9, 12);
        };
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState blockState) {
        return new RoyaleCrateBlockEntity(pos, blockState);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level world, BlockPos pos, Player player,
                                 InteractionHand handIn, BlockHitResult hit) {
        // Reports SUCCESS without acting unless player.m_6144_() is true and the world is not the
        // client copy; the ServerLevel casts further down rely on only server worlds getting past
        // this check.
        if (!player.m_6144_() || world.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        RoyaleCrateBlockEntity crate = this.getCrateTileEntity(world, pos);
        
        // A missing block entity, or one of another type, at pos makes the interaction FAIL
        // without changing anything.
        if (crate == null) {
            return InteractionResult.FAIL;
        }

        // 0 = Decor
        // 1 = Loot Except Gems
        // 2 = Gems
        // 3 = Gear + Pouches
        // 4 = Royale Rewards
        
        ItemCategory openState = state.m_61143_(OPEN_STATE);
        // Wraps to the next constant by ordinal, while ROYALE_REWARDS, the last one, maps to null
        // to mark the final stage. Example: GEMS has ordinal 2, so (5 + 2 + 1) % 5 = 3 gives
        // GEAR_POUCHES.
        ItemCategory nextState = openState == ItemCategory.ROYALE_REWARDS ? null : ItemCategory.values()[((ItemCategory.values().length + openState.ordinal() + 1) % ItemCategory.values().length)];

        // A stack is taken when the current category's predicate accepts it. For LOOT_EXCEPT_GEMS,
        // the only category with requireNoOtherTags, the stack must also fail every other
        // category's predicate; these are compared by reference, so its own always-true predicate
        // is skipped. Example: a GEMS-tagged stack passes the LOOT_EXCEPT_GEMS predicate but is
        // held back by the GEMS predicate, and drops at the GEMS stage instead. toList builds a
        // separate list, so removing entries from crate.getItems() below does not disturb this
        // iteration.
        List<OverSizedItemStack> items = crate.getItems().stream().filter(stack -> openState.getPredicate().test(stack) && (!openState.requireNoOtherTags || ItemCategory.getAllPredicates().stream().noneMatch(predicate -> predicate != openState.getPredicate() && predicate.test(stack)))).toList();

        items.forEach(stack -> {
            // Strips the VaultRoyaleReward and VaultRoyaleLootable markers before dropping, so the
            // released items no longer carry them.
            if (stack.stack().m_41782_() && stack.stack().m_41783_() != null && stack.stack().m_41783_().m_128441_("VaultRoyaleReward")) {
                stack.stack().m_41783_().m_128473_("VaultRoyaleReward");
            }

            if (stack.stack().m_41782_() && stack.stack().m_41783_() != null && stack.stack().m_41783_().m_128441_("VaultRoyaleLootable")) {
                stack.stack().m_41783_().m_128473_("VaultRoyaleLootable");
            }

            // The oversized stack is broken into pieces by splitByStackSize and each piece is
            // dropped at pos; the original entry is then removed from the crate's item list.
            stack.splitByStackSize().forEach(split -> Block.m_49840_(world, pos, split));
            crate.getItems().remove(stack);
        });

        // Sound
        Vec3 vec3 = new Vec3(pos.m_123341_() + .5f, pos.m_123342_() + .5f, pos.m_123343_() + .5f);

        // After the final stage, any items still left are discarded and the block is removed; this
        // path plays the sound but spawns no particles.
        if (nextState == null) {
            crate.getItems().clear();
            // Remove block once the last category has been opened
            world.m_7471_(pos, false);

            world.m_6263_(null, vec3.f_82479_, vec3.f_82480_, vec3.f_82481_,
                    ModSounds.CRATE_OPEN, SoundSource.PLAYERS, 1, 1);
            return InteractionResult.SUCCESS;
        }

        // Storing the new state also switches the outline to the next, smaller box.
        world.m_46597_(pos, state.m_61124_(OPEN_STATE, nextState));

        world.m_6263_(null, vec3.f_82479_, vec3.f_82480_, vec3.f_82481_,
                ModSounds.CRATE_OPEN, SoundSource.PLAYERS, 1, 1);

        // Particle
        BlockParticleOption particle =
                new BlockParticleOption(ParticleTypes.f_123794_, state);
        ((ServerLevel) world).m_8767_(particle, vec3.f_82479_, vec3.f_82480_,
                vec3.f_82481_, 400, 1d, 1d, 1d, 0.5d);
        ((ServerLevel) world).m_8767_(ParticleTypes.f_175831_, vec3.f_82479_, vec3.f_82480_,
                vec3.f_82481_, 50, 1d, 1d, 1d, 0.5d);

        return InteractionResult.SUCCESS;
    }

    /**
     * Builds a new crate item holding the given loot. The CrateId is assigned first, so later
     * addItemToCrate calls on this stack find a lock. The list is serialized under items inside
     * BlockEntityTag, which is the same key the tooltip reads.
     */
    public static ItemStack getCrateWithLootOversized(NonNullList<OverSizedItemStack> loot) {
        ItemStack stack = new ItemStack(ModBlocks.ROYALE_CRATE);
        getOrCreateCrateId(stack);

        CompoundTag itemsTag = new CompoundTag();

        NBTHelper.writeCollection(itemsTag, "items", loot, CompoundTag.class, OverSizedItemStack::serialize);

        // If serialization wrote nothing, the stack is left with no BlockEntityTag.
        if (!itemsTag.m_128456_()) {
            stack.m_41700_("BlockEntityTag", itemsTag);
        }

        return stack;
    }

    /**
     * Returns false for any stack that is not a CrateItem and leaves it unchanged; otherwise it
     * merges itemStack into the stored inventory and returns true.
     */
    public static boolean addItemToCrate(ItemStack stack, OverSizedItemStack itemStack) {
        if (!(stack.m_41720_() instanceof CrateItem)) {
            return false;
        }

        // The load, add and save must run under one lock; two unsynchronized callers could each
        // load the same contents, and the later save would drop the other's item.
        synchronized (getCrateLock(stack)) {
            if (!stack.m_41782_()) {
                stack.m_41751_(new CompoundTag());
            }

            // BlockEntityTag is fetched or created inside the stack's own tag, so inv.save writes
            // straight into the stack and needs no step to attach it again.
            CompoundTag blockEntityTag = stack.m_41698_("BlockEntityTag");

            RoyaleCrateInventory inv = new RoyaleCrateInventory();
            inv.load(blockEntityTag);
            inv.addItem(itemStack);
            inv.save(blockEntityTag);
        }

        return true;
    }

    @Override
    public void m_5707_(Level world, BlockPos pos, BlockState state, Player player) {
        // Runs when a player breaks the block: after the default handling, it spawns a crate item
        // entity at the block centre carrying the crate's saved data.
        super.m_5707_(world, pos, state, player);

        // Drop the crate as an item that keeps its contents and open state
        BlockEntity tileentity = world.m_7702_(pos);

        if (tileentity instanceof RoyaleCrateBlockEntity) {
            RoyaleCrateBlockEntity crate = (RoyaleCrateBlockEntity) tileentity;
            ItemStack itemstack = new ItemStack(this);
            CompoundTag compoundnbt = crate.m_187482_();
            // Empty block entity data is not attached, but OpenState is always written as the
            // lowercase constant name; for example, GEAR_POUCHES becomes gear_pouches.
            if (!compoundnbt.m_128456_()) {
                itemstack.m_41700_("BlockEntityTag", compoundnbt);
            }

            itemstack.m_41700_("OpenState", StringTag.m_129297_(state.m_61143_(OPEN_STATE).m_7912_()));

            ItemEntity entity = new ItemEntity(world, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, itemstack);
            entity.m_32060_();
            world.m_7967_(entity);
        }
    }

    @Override
    public void m_6402_(Level pLevel, BlockPos pPos, BlockState blockState, @org.jetbrains.annotations.Nullable LivingEntity pPlacer, ItemStack pStack) {
        super.m_6402_(pLevel, pPos, blockState, pPlacer, pStack);

        if (pStack.m_41782_() && pStack.m_41783_() != null) {
            pStack.m_41737_("BlockEntityTag");

            // Restores the stage saved by the break handler by upper-casing the string back to a
            // constant name, so gear_pouches yields GEAR_POUCHES. A value that matches no constant
            // makes valueOf throw IllegalArgumentException.
            if (pStack.m_41783_().m_128441_("OpenState")) {
                String stringTag = pStack.m_41783_().m_128461_("OpenState");
                ItemCategory state = ItemCategory.valueOf(stringTag.toUpperCase());

                pLevel.m_46597_(pPos, blockState.m_61124_(OPEN_STATE, state));
            }
        }
    }

    /**
     * Uses the same locking and tag handling as addItemToCrate, but takes a plain ItemStack, wraps
     * it with OverSizedItemStack.of, and sets the source count to 0 while still holding the lock.
     */
    public static boolean addItem(ItemStack stack, ItemStack stackToCheck) {
        if (!(stack.m_41720_() instanceof CrateItem)) {
            return false;
        }

        synchronized (getCrateLock(stack)) {
            if (!stack.m_41782_()) {
                stack.m_41751_(new CompoundTag());
            }

            CompoundTag blockEntityTag = stack.m_41698_("BlockEntityTag");

            RoyaleCrateInventory inv = new RoyaleCrateInventory();
            inv.load(blockEntityTag);
            inv.addItem(OverSizedItemStack.of(stackToCheck));
            inv.save(blockEntityTag);

            // Empty the source stack so the items are not duplicated
            stackToCheck.m_41764_(0);
        }

        return true;
    }

    /**
     * Item form of the crate; addItemToCrate and addItem accept only stacks of this item.
     */
    public static class CrateItem extends BlockItem {

        public CrateItem(Block pBlock, Item.Properties pProperties) {
            super(pBlock, pProperties);
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            Player player = context.m_43723_();
            // Placement is refused with FAIL when the player's level is a vault level; a null
            // player skips this check.
            if (player != null && VaultUtils.isVaultLevel(player.f_19853_)) {
                return InteractionResult.FAIL;
            }
            return super.m_6225_(context);
        }

        @Override
        public boolean onDroppedByPlayer(ItemStack item, Player player) {
            if (player instanceof ServerPlayer sPlayer) {
                // While ServerVaults finds a vault for a server player's level, returning false
                // keeps the crate from being dropped; other players fall through to the default
                // behaviour.
                if (ServerVaults.get(sPlayer.m_183503_()).isPresent()) {
                    return false;
                }
            }

            return super.onDroppedByPlayer(item, player);
        }

        @Override
        public Optional<TooltipComponent> m_142422_(ItemStack pStack) {
            // With no tag, or with no items list under BlockEntityTag, no tooltip component is
            // produced.
            if (pStack.m_41782_() && pStack.m_41783_() != null) {
                CompoundTag tag = pStack.m_41737_("BlockEntityTag");

                if (tag != null && tag.m_128441_("items")) {
                    // Sort so that items of later categories appear first in the tooltip.
                    NonNullList<OverSizedItemStack> items = NBTHelper.readCollection(tag, "items", CompoundTag.class, OverSizedItemStack::deserialize, NonNullList.m_122779_());
                    ItemStack[] stacks = items.stream()
                            .map(OverSizedItemStack::overSizedStack)
                            .toArray(ItemStack[]::new);
                    // Stacks are ranked by their fromItemReverse ordinal, largest first.
                    // LOOT_EXCEPT_GEMS accepts everything and is checked before DECOR in reverse
                    // order, so a stack tagged only DECOR ranks as LOOT_EXCEPT_GEMS here.
                    Arrays.sort(stacks, (first, second) -> {
                        ItemCategory catA = ItemCategory.fromItemReverse(OverSizedItemStack.of(first));
                        ItemCategory catB = ItemCategory.fromItemReverse(OverSizedItemStack.of(second));
                        return Integer.compare(catB.ordinal(), catA.ordinal());
                    });
                    return Optional.of(new Tooltip(stacks));
                }
            }
            return Optional.empty();
        }

        public record Tooltip(ItemStack[] containedStacks) implements TooltipComponent {

        }

    }

    /**
     * Lists the five release stages in opening order. The declaration order matters because
     * interactions advance by ordinal and both lookup methods scan values() in sequence.
     */
    public enum ItemCategory implements StringRepresentable {
        DECOR(stack -> stack.stack().m_204117_(ModItemTags.DECOR)),
        /**
         * Matches every stack; the second argument makes the interaction filter keep only stacks
         * that no other category claims.
         */
        LOOT_EXCEPT_GEMS(stack -> true, true),
        GEMS(stack -> stack.stack().m_204117_(ModItemTags.GEMS)),
        /**
         * Gear or pouch stacks are excluded when their VaultRoyaleReward boolean is true, which
         * leaves them to ROYALE_REWARDS; a key that is present but false still counts as gear.
         */
        GEAR_POUCHES(
                stack -> (stack.stack().m_204117_(ModItemTags.VAULT_GEAR) || stack.stack().m_204117_(ModItemTags.POUCHES)) &&
                        (!stack.stack().m_41782_() || stack.stack().m_41783_() == null || !stack.stack().m_41783_().m_128441_("VaultRoyaleReward") || !stack.stack().m_41783_().m_128471_("VaultRoyaleReward"))
        ),
        ROYALE_REWARDS(stack -> stack.stack().m_41782_() && stack.stack().m_41783_() != null && stack.stack().m_41783_().m_128441_("VaultRoyaleReward") && stack.stack().m_41783_().m_128471_("VaultRoyaleReward"));

        public final Predicate<OverSizedItemStack> predicate;
        /**
         * Only LOOT_EXCEPT_GEMS sets this flag, and only the interaction filter reads it.
         */
        private final boolean requireNoOtherTags;

        ItemCategory() {
            this(stack -> true);
        }

        ItemCategory(Predicate<OverSizedItemStack> predicate) {
            this(predicate, false);
        }

        ItemCategory(Predicate<OverSizedItemStack> predicate, boolean requireNoOtherTags) {
            this.predicate = predicate;
            this.requireNoOtherTags = requireNoOtherTags;
        }

        public Predicate<OverSizedItemStack> getPredicate() {
            return predicate;
        }

        /**
         * Returns the predicates in declaration order. The interaction filter tells them apart by
         * reference identity, so each constant must keep returning its own predicate object.
         */
        public static List<Predicate<OverSizedItemStack>> getAllPredicates() {
            return Arrays.stream(ItemCategory.values()).map(ItemCategory::getPredicate).toList();
        }

        /**
         * The lowercase constant names serve as the property's values and as the OpenState item
         * string.
         */
        @Override
        public String m_7912_() {
            return this.name().toLowerCase();
        }

        /**
         * Returns the first category in declaration order whose predicate matches. Because
         * LOOT_EXCEPT_GEMS always matches, the result is DECOR for a DECOR-tagged stack and
         * LOOT_EXCEPT_GEMS otherwise.
         */
        public static ItemCategory fromItem(OverSizedItemStack item) {
            for (ItemCategory category : ItemCategory.values()) {
                if (category.getPredicate().test(item)) {
                    return category;
                }
            }

            return DECOR;
        }

        /**
         * Scans from ROYALE_REWARDS downward, so the most advanced matching stage wins. Example: a
         * stack whose VaultRoyaleReward is true gives ROYALE_REWARDS, and a GEMS-tagged stack that
         * is not gear gives GEMS.
         */
        public static ItemCategory fromItemReverse(OverSizedItemStack item) {
            for (int i = values().length - 1; i >= 0; i--) {
                ItemCategory category = values()[i];
                if (category.getPredicate().test(item)) {
                    return category;
                }
            }

            return DECOR;
        }
    }

    /**
     * Returns null when pos holds no block entity or one of another type.
     */
    private RoyaleCrateBlockEntity getCrateTileEntity(Level worldIn, BlockPos pos) {
        if (worldIn.m_7702_(pos) instanceof RoyaleCrateBlockEntity tile) {
            return tile;
        }

        return null;
    }
}
