/*
 * Backs the schematic terminal screen with one inscription slot followed by the player's 36
 * inventory slots. The constructor looks up the terminal at the position; when none is found, slot
 * 0 is backed by a fresh one-slot ItemStackHandler that belongs to no block, so the slot layout
 * stays the same. m_7648_ moves shift-clicked stacks between slot 0 and the player slots,
 * getStructureId reads the structure from the stack in slot 0, and getStashStationKey builds the
 * station key from level and position.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.SchematicTerminalBlockEntity;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.OverworldInscriptionItem;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Container for the schematic terminal block entity.
 *
 * Block Entity Slots:
 *   Index 0 = Schematic ItemStack slot (OVERWORLD_INSCRIPTION)
 *
 * Player Inventory Slots:
 *   Indices 1–27  = Main inventory (maps to Inventory slots 9–35)
 *   Indices 28–36 = Hotbar (maps to Inventory slots 0–8)
 */
public class SchematicTerminalContainer extends AbstractElementContainer implements StashStationMenu {

    // GUI dimensions
    private static final int GUI_WIDTH = 340;
    private static final int GUI_HEIGHT = 220;

    // Player inventory slot origin
    private static final int INV_X = 89;
    private static final int INV_Y = 142;

    // Slot layout constants
    private static final int SCHEMATIC_SLOT_INDEX = 0;
    /**
     * The main inventory starts right after the single schematic slot; TOTAL_SLOTS (37) is the
     * exclusive end when moving into the player range.
     */
    private static final int PLAYER_INV_START = 1; // Container index (1-27 = main inv, 28-36 = hotbar)
    private static final int PLAYER_HOTBAR_START = 28;
    private static final int TOTAL_SLOTS = 1 + 36;

    /**
     * Pairs level and position so m_6875_ can check that the terminal block still stands there.
     */
    private final ContainerLevelAccess access;
    @Getter
    private final BlockPos blockPos;
    /**
     * Null when no terminal was found at the position; callers must check before use.
     */
    @Getter
    private final SchematicTerminalBlockEntity blockEntity;

    public SchematicTerminalContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.SCHEMATIC_TERMINAL_CONTAINER, windowId, playerInventory.f_35978_);

        this.access = ContainerLevelAccess.m_39289_(world, pos);
        this.blockPos = pos;

        SchematicTerminalBlockEntity terminal = null;
        BlockEntity tile = world.m_7702_(pos);
        if (tile instanceof SchematicTerminalBlockEntity found)
            terminal = found;
        this.blockEntity = terminal;

        // Add block entity inscription slot
        IItemHandler handler = terminal != null ? terminal.getInventory() : new ItemStackHandler(1);
        int inscriptionSlotX = 161;
        int inscriptionSlotY = 120;
        // Added before the player slots, which is what gives it index 0 and puts the player slots
        // at PLAYER_INV_START onward.
        this.m_38897_(new SlotItemHandler(handler, SCHEMATIC_SLOT_INDEX, inscriptionSlotX, inscriptionSlotY) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_41720_() == ModItems.OVERWORLD_INSCRIPTION;
            }
        });

        // Add player inventory (36 slots)
        this.addPlayerInventory(playerInventory);
    }

    private void addPlayerInventory(Inventory inventory) {
        // Main inventory (3 rows x 9 columns) — container slots 1–27
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory index column + row * 9 + 9 skips the hotbar's 0-8; e.g. row 2, column
                // 8 is inventory index 35 at x 89 + 144 = 233, y 142 + 36 = 178.
                this.m_38897_(new Slot(inventory, column + row * 9 + 9, INV_X + column * 18, INV_Y + row * 18));
            }
        }

        // Hotbar — container slots 28–36
        for (int hotbarSlot = 0; hotbarSlot < 9; hotbarSlot++) {
            // The hotbar sits at y 200, 58 below INV_Y, under the three 18-pixel main rows.
            this.m_38897_(new Slot(inventory, hotbarSlot, INV_X + hotbarSlot * 18, INV_Y + 58));
        }
    }

    /**
     * Handle shift+click transfers between block entity and player inventory.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returns the copy of the original stack when the move succeeds and empty when it fails;
        // there is no unchanged-count check, so a partial move still returns the copy.
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);

        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            itemstack = stack.m_41777_();

            // From slot 0 the whole player range 1-36 is tried, and only this branch passes true
            // and calls m_40234_.
            if (index == SCHEMATIC_SLOT_INDEX) {
                // Block entity -> player inventory
                if (!this.m_38903_(stack, PLAYER_INV_START, TOTAL_SLOTS, true)) {
                    return ItemStack.f_41583_;
                }
                slot.m_40234_(stack, itemstack);
            } else {
                // Player inventory -> block entity (validated by m_5857_)
                if (!this.m_38903_(stack, SCHEMATIC_SLOT_INDEX, SCHEMATIC_SLOT_INDEX + 1, false)) {
                    return ItemStack.f_41583_;
                }
            }

            if (stack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }

        return itemstack;
    }

    @Override
    public boolean m_6875_(Player player) {
        return m_38889_(access, player, ModBlocks.SCHEMATIC_TERMINAL);
    }

    /**
     * Get the schematic item stack currently in the container
     */
    public ItemStack getSchematicStack() {
        // Slot 0 of the menu, backed by the terminal's inventory or by the placeholder handler.
        return this.f_38839_.get(SCHEMATIC_SLOT_INDEX).m_7993_();
    }

    /**
     * Get the structure Resource Location from the schematic stack
     */
    @Nullable
    public ResourceLocation getStructureId() {
        ItemStack stack = this.getSchematicStack();
        // Whatever is in slot 0 is passed on, an empty stack included, and the result may be null.
        return OverworldInscriptionItem.getStructureId(stack);
    }

    @Override
    public String getStashStationKey() {
        // Built from the player's current level and the terminal's position.
        return StashStationMenu.stationKeyAt(this.player.f_19853_, this.blockPos);
    }
}
