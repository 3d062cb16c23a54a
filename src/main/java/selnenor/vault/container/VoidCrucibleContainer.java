/*
 * Menus for a void crucible block. The base constructor looks up the crucible block entity at the
 * given position, keeps it and the position, and lays out rows of the player's inventory through
 * initSlots. The nested menus specialize it: ThemeSelect holds theme keys and a blacklist read
 * from NBT, Crafting adds one result slot, and Blacklist shows blacklisted item ids as a 6 by 9
 * grid copied into the crucible's blacklist inventory, edited by clicks and written to
 * VoidStoneBlacklistData. Because the base constructor calls initSlots before subclass fields
 * exist, ThemeSelect and Blacklist make that hook a no-op, and Blacklist builds its slots
 * afterwards.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.VoidCrucibleTileEntity;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.util.ThemeBlockRetriever;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.util.MathUtilities;
import selnenor.vault.world.data.VoidStoneBlacklistData;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class VoidCrucibleContainer extends OverSizedSlotContainer {

    /**
     * Top edge of the base inventory rows; row r sits at 298 + r * 18, so the third row is at 334.
     */
    private static final int PLAYER_INVENTORY_TOP_Y = 298;

    /**
     * Stays null when no VoidCrucibleTileEntity sits at pos; every subclass checks for null before
     * using it.
     */
    protected final VoidCrucibleTileEntity tileEntity;
    protected final BlockPos pos;
    /**
     * Starts as a no-op so m_182406_ can run it before any screen registers a listener.
     */
    private Runnable slotChangeListener = () -> {
    };

    public VoidCrucibleContainer(MenuType<?> menuType, int id, Inventory playerInventory, BlockPos pos) {
        super(menuType, id, playerInventory.f_35978_);

        this.pos = pos;

        // Reads the block entity from the player's level; when it is of another type, or absent,
        // no slots are added here.
        BlockEntity tile = player.f_19853_.m_7702_(pos);
        if(tile instanceof VoidCrucibleTileEntity te) {
            this.tileEntity = te;
            this.initSlots(playerInventory);
        }
        else this.tileEntity = null;
    }

    public VoidCrucibleTileEntity getTileEntity() {
        return this.tileEntity;
    }

    /**
     * Replaces the single listener; the previous one is dropped.
     */
    public void setSlotChangeListener(Runnable slotChangeListener) {
        this.slotChangeListener = slotChangeListener;
    }

    /**
     * Passes only when m_20275_ from the block centre (each coordinate + 0.5) is at most 64.0 and,
     * when a crucible exists, the level still returns that same block entity at its position.
     */
    @Override
    public boolean m_6875_(Player player) {
        return player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) <= 64.0
                && (this.tileEntity == null || this.tileEntity.m_58904_().m_7702_(this.tileEntity.m_58899_()) == this.tileEntity);
    }

    /**
     * Adds the 27 main inventory slots, with inventory indices 9 to 35; row 2, column 8 gives
     * index 35 at x 152, y 334.
     */
    protected void initSlots(Inventory playerInventory) {
        // Main player inventory
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(new TabSlot(playerInventory, column + row * 9 + 9, 8 + column * 18, PLAYER_INVENTORY_TOP_Y + row * 18));
            }
        }
    }

    /**
     * Runs the listener after every call, including the ones Blacklist makes while building its
     * grid.
     */
    @Override
    public void m_182406_(int pSlotId, int pStateId, ItemStack pStack) {
        super.m_182406_(pSlotId, pStateId, pStack);
        this.slotChangeListener.run();
    }

    public BlockPos getPos() {
        return pos;
    }

    public static class ThemeSelect extends VoidCrucibleContainer {
        private final List<ThemeKey> themes;
        private List<ResourceLocation> blacklist = new ArrayList<>();

        /**
         * The theme list is fetched once from VaultRegistry at construction; a null tag leaves an
         * empty blacklist.
         */
        public ThemeSelect(int id, Inventory playerInventory, BlockPos pos, CompoundTag data) {
            super(ModContainers.VOID_CRUCIBLE_THEME_SELECT_CONTAINER, id, playerInventory, pos);
            this.themes = VaultRegistry.THEME.getKeys();
            if(data == null) {
                blacklist = new ArrayList<>();
            } else {
                final VoidStoneBlacklistData.BlacklistInventory blacklistInventory = VoidStoneBlacklistData.BlacklistInventory.fromNbt(data);
                blacklist = blacklistInventory.getBlacklist();
            }
        }

        public List<ThemeKey> getThemes() {
            return this.themes;
        }

        /**
         * A theme with custom-room items in the config uses that list, looked up by m_135815_ of
         * the id; any other theme falls back to ThemeBlockRetriever.
         */
        public List<ResourceLocation> getBlocksInTheme(ResourceLocation selectedTheme) {
            if (ModConfigs.VOID_CRUCIBLE_CUSTOM_ROOMS.hasItems(selectedTheme)) {
                return ModConfigs.VOID_CRUCIBLE_CUSTOM_ROOMS.getItems().get(selectedTheme.m_135815_()).getResources();
            }

            return ThemeBlockRetriever.getBlocksForTheme(selectedTheme);
        }

        /**
         * Leaves validity entirely to the crucible, so the base distance check is not applied;
         * with no crucible the menu is never valid.
         */
        @Override
        public boolean m_6875_(Player player) {
            if(this.tileEntity == null)
                return false;

            return this.tileEntity.stillValid(player);
        }

        @Override
        protected void initSlots(Inventory playerInventory) {
            // no op
        }

        public List<ResourceLocation> getBlacklist() {
            return blacklist;
        }

        public void setBlacklist(List<ResourceLocation> blacklist) {
            this.blacklist = blacklist;
        }
    }

    /**
     * The old crafting tab: a result slot over the crucible's result, filled by
     * VoidCrucibleRequestCraftMessage. No menu type of this version opens it.
     */
    public static class Crafting extends VoidCrucibleContainer {
        private static final int RESULT_SLOT_X = 152;
        private static final int RESULT_SLOT_Y = 266;

        private final Slot resultSlot;

        /**
         * Adds the result slot after the base slots, so its index follows the 27 inventory slots
         * when a crucible exists.
         */
        public Crafting(MenuType<?> menuType, int id, Inventory playerInventory, BlockPos pos) {
            super(menuType, id, playerInventory, pos);
            // Without a crucible an empty stand-in keeps the slot in place; the craft then finds no
            // tile and does nothing.
            Container result = this.tileEntity != null ? this.tileEntity.getResultContainer() : new ResultContainer();
            // The anonymous slot returns false from m_5857_ for every stack.
            this.resultSlot = this.m_38897_(new Slot(result, 0, RESULT_SLOT_X, RESULT_SLOT_Y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return false;
                }
            });
        }

        public Slot getResultSlot() {
            return this.resultSlot;
        }
    }

    /**
     * Holds the player's blacklist as registry ids; the grid slots only display it, one stack per
     * id.
     */
    public static class Blacklist extends VoidCrucibleContainer {
        private List<ResourceLocation> blacklist;

        /**
         * Keeps the given list itself, so edits here change the caller's list; null becomes a new
         * empty list.
         */
        public Blacklist(int id, Inventory playerInventory, BlockPos pos, List<ResourceLocation> data) {
            super(ModContainers.VOID_CRUCIBLE_BLACKLIST_CONTAINER, id, playerInventory, pos);
            this.blacklist = data != null ? data : new ArrayList<>();

            this.initializeSlots(playerInventory);
            this.updateVisibleItems();
        }

        /**
         * Decodes the list from the tag through BlacklistInventory.fromNbt; a null tag gives an
         * empty list.
         */
        public Blacklist(int id, Inventory playerInventory, BlockPos pos, CompoundTag data) {
            super(ModContainers.VOID_CRUCIBLE_BLACKLIST_CONTAINER, id, playerInventory, pos);
            if(data == null) {
                this.blacklist = new ArrayList<>();
            } else {
                final VoidStoneBlacklistData.BlacklistInventory blacklistInventory = VoidStoneBlacklistData.BlacklistInventory.fromNbt(data);
                this.blacklist = blacklistInventory.getBlacklist();
            }

            this.initializeSlots(playerInventory);
            this.updateVisibleItems();
        }

        /**
         * Builds a new Point on each call, so grid origin changes only need this method.
         */
        public Point getOffset() {
            return new Point(8, 20);
        }

        @Override
        protected void initSlots(Inventory inventory) {
            // no op
        }

        /**
         * Slot order fixes the indices m_7648_ relies on: 54 grid slots first when a crucible
         * exists, then 27 main inventory slots, then 9 hotbar slots.
         */
        protected void initializeSlots(Inventory playerInventory) {
            final int xOffset = this.getOffset().x;
            final int yOffset = this.getOffset().y;

            // Grid slot for row 5, column 8 is index 53 at x 152, y 110; without a crucible no
            // grid slots are added.
            for (int row = 0; row < 6; ++row) {
                for (int column = 0; column < 9; ++column) {
                    if(this.tileEntity != null) {
                        final int slotIndex = column + row * 9;
                        this.m_38897_(new BlacklistSlot(this.tileEntity.getBlacklistInventory(), slotIndex, xOffset + column * 18, yOffset + row * 18));
                        // Empties each grid slot through this class's m_182406_, so the listener
                        // also fires, still the no-op default during construction.
                        this.m_182406_(slotIndex, 0, ItemStack.f_41583_);
                    }
                }
            }

            //Normal player inventory
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 9; j++) {
                    // Same inventory indices 9 to 35 as the base layout, but placed at y 142 to
                    // 178 below the grid.
                    this.m_38897_(new TabSlot(playerInventory, j + i * 9 + 9, 8 + j * 18, 142 + i * 18));
                }
            }

            //Hotbar of player inventory
            for (int i = 0; i < 9; i++) {
                // Hotbar uses inventory indices 0 to 8 on one row at y 200.
                this.m_38897_(new TabSlot(playerInventory, i, 8 + i * 18, 200));
            }
        }

        public List<ResourceLocation> getBlacklist() {
            return blacklist;
        }

        public int getBlacklistSize() {
            if(this.blacklist == null)
                return 0;

            return this.blacklist.size();
        }

        /**
         * On a server player, writes the whole current list into VoidStoneBlacklistData before the
         * parent closing logic runs.
         */
        @Override
        public void m_6877_(Player pPlayer) {
            if(pPlayer instanceof ServerPlayer sPlayer) {
                VoidStoneBlacklistData.get(sPlayer.m_183503_()).updateBlacklist(sPlayer, this.blacklist);
            }
            super.m_6877_(pPlayer);
        }

        /**
         * Rebuilds the grid from the list; skipped when there is no list or no crucible.
         */
        public void updateVisibleItems() {
            if(this.blacklist == null || this.tileEntity == null)
                return;

            // Clears every slot first so ids removed from the list leave no stale stacks behind.
            for(int i = 0; i < this.getTileEntity().getBlacklistInventory().m_6643_(); i++) {
                this.getTileEntity().getBlacklistInventory().m_6836_(i, ItemStack.f_41583_);
            }

            // Fills only as many slots as both list and inventory allow; 3 ids in a 54-slot
            // inventory fill slots 0 to 2 and leave 3 to 53 empty.
            for(int i = 0; i < Math.min(this.blacklist.size(), this.getTileEntity().getBlacklistInventory().m_6643_()); i++) {
                final ResourceLocation id = this.blacklist.get(i);

                final ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
                this.getTileEntity().getBlacklistInventory().m_6836_(i, stack);

                // The bound check stops index i from running past the end of f_38839_.
                if (i < this.f_38839_.size())
                    this.f_38839_.get(i).m_5852_(stack);
            }
            this.m_38946_();
        }

        /**
         * Clicks on grid slots edit the list instead of moving items; every other slot uses the
         * parent click handling.
         */
        @Override
        public void m_150399_(int slotId, int dragType, ClickType clickTypeIn, Player player) {
            final Slot slot = slotId >= 0 ? this.m_38853_(slotId) : null;
            if (slot instanceof BlacklistSlot) {
                if (slot.m_6657_()) {
                    // Clicking a filled grid slot removes its item's id from the list, and on the
                    // server also from VoidStoneBlacklistData, then redraws the grid.
                    this.blacklist.remove(slot.m_7993_().m_41720_().getRegistryName());

                    if(player instanceof ServerPlayer splayer)
                        VoidStoneBlacklistData.get(splayer.m_183503_()).removeBlacklist(splayer, slot.m_7993_().m_41720_().getRegistryName());

                    slot.m_5852_(ItemStack.f_41583_);
                    this.updateVisibleItems();

                    return;
                } else if (!this.m_142621_().m_41619_()) {
                    final ItemStack stack = this.m_142621_().m_41777_();
                    // An id refused by allowVaultBlock ends the click with nothing changed and no
                    // parent handling.
                    if (!ThemeBlockRetriever.allowVaultBlock(stack.m_41720_().getRegistryName())) return;
                    // An id already listed falls through to the parent click handling.
                    if (!this.blacklist.contains(stack.m_41720_().getRegistryName())) {
                        this.blacklist.add(stack.m_41720_().getRegistryName());

                        if(player instanceof ServerPlayer splayer)
                            VoidStoneBlacklistData.get(splayer.m_183503_()).addBlacklist(splayer, stack.m_41720_().getRegistryName());

                        this.updateVisibleItems();

                        return;
                    }
                }
            }
            super.m_150399_(slotId, dragType, clickTypeIn, player);
        }

        public class BlacklistSlot extends Slot {
            public BlacklistSlot(Container inventoryIn, int index, int xPosition, int yPosition) {
                super(inventoryIn, index, xPosition, yPosition);
            }

            /**
             * Rejects a stack when m_6657_ is true, when allowVaultBlock refuses its id, or when
             * the enclosing menu's list already has it.
             */
            @Override
            public boolean m_5857_(ItemStack stack) {
                if (this.m_6657_()) {
                    return false;
                }
                if (!ThemeBlockRetriever.allowVaultBlock(stack.m_41720_().getRegistryName())) {
                    return false;
                }
                ResourceLocation id = stack.m_41720_().getRegistryName();
                return !blacklist.contains(id);
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        }

        /**
         * Shift-click: a grid slot removes its id, an inventory stack either adds its id or, when
         * the list is full or already has it, moves between main inventory and hotbar.
         */
        @Override
        public ItemStack m_7648_(Player playerIn, int index) {
            ItemStack stack = ItemStack.f_41583_;
            Slot slot = this.m_38853_(index);
            if (!slot.m_6657_()) {
                return stack;
            }

            ItemStack slotStack = slot.m_7993_();
            stack = slotStack.m_41777_();

            if (slot instanceof BlacklistSlot) {
                // Only the local list changes here; VoidStoneBlacklistData receives it through the
                // full write in m_6877_.
                this.blacklist.remove(slot.m_7993_().m_41720_().getRegistryName());
                slot.m_5852_(ItemStack.f_41583_);
                this.updateVisibleItems();

                return ItemStack.f_41583_;
            }

            // 54 matches the grid size, so a full list sends every stack down the plain move path.
            if (this.blacklist.size() >= 54 || this.blacklist.contains(stack.m_41720_().getRegistryName())) {
                // Without a crucible no grid slots exist, so player slots start at index 0.
                final int start = this.tileEntity != null ? 54 : 0;
                // With a crucible, index 60 is in the main inventory (54 to 80) and is merged into
                // the hotbar (81 to 89); hotbar indices go the other way.
                if (index >= start && index < start + 27) {
                    if (!this.m_38903_(slotStack, start + 27, start + 36, false)) {
                        return ItemStack.f_41583_;
                    }
                } else if (index >= start + 27 && index < start + 36) {
                    if (!this.m_38903_(slotStack, start, start + 27, false)) {
                        return ItemStack.f_41583_;
                    }
                } else if (!this.m_38903_(slotStack, start, start + 36, false)) {
                    return ItemStack.f_41583_;
                }

                // A stack merged away completely leaves the source slot emptied; otherwise m_6654_
                // is called on it.
                if (slotStack.m_41613_() == 0) {
                    slot.m_5852_(ItemStack.f_41583_);
                } else {
                    slot.m_6654_();
                }

                // An unchanged count means nothing moved, so empty is returned.
                if (slotStack.m_41613_() == stack.m_41613_()) {
                    return ItemStack.f_41583_;
                }

                slot.m_142406_(playerIn, slotStack);
                this.updateVisibleItems();

                return stack;
            }

            // A refused id ends the shift-click with the list and the stack unchanged.
            if (stack.m_41720_().getRegistryName() != null && !ThemeBlockRetriever.allowVaultBlock(stack.m_41720_().getRegistryName())) return ItemStack.f_41583_;

            // The clicked stack stays in its slot; only its id is recorded, and a sound plays with
            // pitch between 0.9 and 1.1.
            this.blacklist.add(stack.m_41720_().getRegistryName());
            float pitch = MathUtilities.randomFloat(0.9F, 1.1F);
            playerIn.f_19853_.m_5594_(
                    null, playerIn.m_142538_(), SoundEvents.f_12130_, SoundSource.PLAYERS, 0.7F, pitch
            );

            this.updateVisibleItems();

            return ItemStack.f_41583_;
        }
    }
}
