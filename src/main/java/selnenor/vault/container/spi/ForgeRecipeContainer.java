/*
 * Builds the slot list in a fixed order: 27 main inventory slots, 9 hotbar slots, then one
 * oversized input slot per tile inventory slot, then the result slot. It records where the inputs
 * start, so that shift-clicks can tell player slots from station slots. The tile is looked up once
 * at construction from the level at the given position. Without a matching tile, the menu holds
 * only the player slots and is never valid.
 */
package selnenor.vault.container.spi;

import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.oversized.OverSizedTabSlot;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.container.slot.TabSlot;

import java.awt.Point;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The menu of a forge-recipe station: the player's inventory, the station's input slots in a row
 * and its result slot. Each station names its tile class, the slot offset and the per-slot filters
 * and backgrounds.
 */
public abstract class ForgeRecipeContainer<T extends ForgeRecipeTileEntity> extends OverSizedSlotContainer implements ForgeCraftingMenu {
    protected final BlockPos tilePos;
    @Nullable
    protected final T tile;
    private Slot resultSlot;
    private int inputSlotStart;

    protected ForgeRecipeContainer(@Nullable MenuType<?> menuType, int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(menuType, windowId, playerInventory.f_35978_);
        this.tilePos = pos;
        BlockEntity blockEntity = world.m_7702_(pos);
        // A block entity of another class, or no block entity, leaves tile null. That later skips
        // the station slots and makes m_6875_ return false.
        this.tile = this.getTileClass().isInstance(blockEntity) ? this.getTileClass().cast(blockEntity) : null;
        // This runs inside the base constructor chain, before subclass field initializers.
        // getOffset, getFilterForSlot and getBackgroundTextureForSlot must therefore not rely on
        // subclass fields.
        this.initSlots(playerInventory);
    }

    protected abstract Class<T> getTileClass();

    public abstract Point getOffset();

    @Nullable
    protected abstract Predicate<ItemStack> getFilterForSlot(int slot);

    @Nullable
    protected abstract ResourceLocation getBackgroundTextureForSlot(int slot);

    private void initSlots(Inventory playerInventory) {
        Point offset = this.getOffset();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory slots use container indices 9 to 35. For example, row 1, column 4
                // gives index 4 + 9 + 9 = 22, drawn 4 * 18 to the right of the offset and 70 + 18
                // below it.
                this.m_38897_(new TabSlot(playerInventory, column + row * 9 + 9, offset.x + column * 18, offset.y + 70 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8 sit in one row, 128 pixels below the offset.
            this.m_38897_(new TabSlot(playerInventory, column, offset.x + column * 18, offset.y + 128));
        }
        // Every slot added from here on belongs to the station, and m_7648_ splits on this
        // boundary. It is set before the tile check, so without a tile it equals the slot count,
        // 36.
        this.inputSlotStart = this.f_38839_.size();
        if (this.tile == null) {
            return;
        }
        for (int index = 0; index < this.tile.getInventory().m_6643_(); index++) {
            final Predicate<ItemStack> filter = this.getFilterForSlot(index);
            // The anonymous subclass adds the station's per-slot filter on top of
            // OverSizedTabSlot's own checks. A null filter from the subclass adds no restriction.
            Slot slot = new OverSizedTabSlot(this.tile.getInventory(), index, offset.x + index * 18, offset.y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return super.m_5857_(stack) && (filter == null || filter.test(stack));
                }
            };
            ResourceLocation background = this.getBackgroundTextureForSlot(index);
            if (background != null) {
                slot.setBackground(InventoryMenu.f_39692_, background);
            }
            this.m_38897_(slot);
        }
        // The result slot sits in column 8, 36 pixels down, and reads from the tile's separate
        // result container rather than its input inventory.
        this.resultSlot = this.m_38897_(new RecipeOutputSlot(this.tile.getResultContainer(), 0, offset.x + 8 * 18, offset.y + 36));
    }

    @Nullable
    public T getTile() {
        return this.tile;
    }

    /** The station's input slots; crafts also draw from these. Empty without a tile. */
    @Override
    public OverSizedInventory getRecipeInputInventory() {
        // Without a tile, a new OverSizedInventory is built on every call, so callers never
        // receive null.
        return this.tile == null ? new OverSizedInventory(0, inventory -> {}, player -> false) : this.tile.getInventory();
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    @Nullable
    public Slot getResultSlot() {
        // Stays null unless initSlots found a tile.
        return this.resultSlot;
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.tile != null && this.tile.stillValid(player);
    }

    /** Player inventory slots move into the inputs; input and result slots move to the player. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index < this.inputSlotStart) {
            // From a player slot, m_38903_ is asked to place the stack into the range from
            // inputSlotStart to the end. The result slot's own m_5857_ refuses placement.
            if (!this.m_38903_(stack, this.inputSlotStart, this.f_38839_.size(), false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, 0, this.inputSlotStart, true)) {
            return ItemStack.f_41583_;
        }
        // stack is the slot's stack, shrunk in place by the move. An emptied stack is cleared from
        // the slot; otherwise the slot is told it changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        slot.m_142406_(player, stack);
        // A non-empty result reports that something moved, and the copy holds the count from
        // before the move.
        return original;
    }
}
