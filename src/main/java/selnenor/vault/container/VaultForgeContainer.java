/*
 * Menu for a forge block: it lays out the player's inventory plus a result slot that refuses
 * insertion, and keeps the client informed of how much stock the player holds. open first moves
 * the forge's stored input inventories into the stash, then opens the screen, writing the
 * position, start tab and migrated flag that the client-side constructor receives. On the server,
 * each tick and each forge craft funnel into refreshStockNow, which recounts stock and sends a
 * message only when the counts differ from the last ones sent. Shift-clicks move stacks between
 * main rows and hotbar, and from the result into the inventory.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.config.entry.recipe.ConfigFocusRecipe;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.container.spi.ForgeCraftingMenu;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundCurrencyStockMessage;
import selnenor.vault.stash.VaultStash;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkHooks;

public class VaultForgeContainer extends AbstractElementContainer implements ForgeCraftingMenu, StashStationMenu, CurrencyStockMenu {

    public static final int INVENTORY_X = 8;

    public static final int INVENTORY_Y = 158;

    public static final int HOTBAR_Y = 216;

    public static final int RESULT_SLOT_X = 80;

    public static final int RESULT_SLOT_Y = 31;

    public static final int INVENTORY_SLOT_COUNT = 36;

    public static final int RESULT_SLOT_INDEX = INVENTORY_SLOT_COUNT;
    // End of the main inventory rows; the hotbar slots follow
    private static final int MAIN_INVENTORY_ROWS_END = 27;

    /**
     * Null when the block entity at the position is not a ForgeRecipeTileEntity; the result slot
     * then falls back to a one-slot SimpleContainer, and the menu reports itself invalid.
     */
    @Nullable
    private final ForgeRecipeTileEntity tile;

    private final BlockPos tilePos;

    private final Tab startTab;

    private final boolean migrated;
    
    private final Slot resultSlot;

    public static void open(ServerPlayer player, ForgeRecipeTileEntity tile, Tab startTab) {
        // The stash move happens before the screen opens, so the flag written to the buffer
        // reflects this opening only; the tile is marked changed just when something moved.
        boolean migrated = VaultStash.moveStationContents(player, tile.getStoredInputInventories());
        if (migrated) {
            tile.m_6596_();
        }
        NetworkHooks.openGui(player, tile, buffer -> {
            // Write order must match the reading constructor: position, then tab enum, then
            // boolean.
            buffer.m_130064_(tile.m_58899_());
            buffer.m_130068_(startTab);
            buffer.writeBoolean(migrated);
        });
    }

    public VaultForgeContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory, Tab startTab, boolean migrated) {
        super(ModContainers.VAULT_FORGE_CONTAINER, windowId, playerInventory.f_35978_);

        this.tilePos = pos;
        this.startTab = startTab;
        this.migrated = migrated;

        BlockEntity blockEntity = world.m_7702_(pos);
        this.tile = (blockEntity instanceof ForgeRecipeTileEntity forge) ? forge : null;

        // Main rows map to player inventory indices 9..35 and become menu slots 0..26; for example
        // row 1, col 2 is inventory index 2 + 9 + 9 = 20, drawn at x 8 + 36 = 44, y 158 + 18 =
        // 176.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.m_38897_(new TabSlot(playerInventory, col + row * 9 + 9, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
            }
        }
        // Hotbar inventory indices 0..8 become menu slots 27..35, which is why
        // MAIN_INVENTORY_ROWS_END is 27.
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new TabSlot(playerInventory, col, INVENTORY_X + col * 18, HOTBAR_Y));
        }

        TabSlot result = new TabSlot(this.tile == null ? new SimpleContainer(1) : this.tile.getResultContainer(), 0,
                RESULT_SLOT_X, RESULT_SLOT_Y) {
            @Override
            public boolean m_5857_(@Nonnull ItemStack stack) {
                return false; // Nothing may be placed into the result slot.
            }
        };
        // The result slot starts inactive and is added last, so its menu index equals
        // RESULT_SLOT_INDEX (36).
        result.setActive(false);
        this.resultSlot = this.m_38897_(result);
    }

    @Override
    @Nullable
    public ForgeRecipeTileEntity getTile() {
        return this.tile;
    }

    @Override
    public Slot getResultSlot() {
        return this.resultSlot;
    }

    @Override
    public OverSizedInventory getRecipeInputInventory() {
        return OverSizedInventory.EMPTY;
    }

    @Override
    public boolean paysCoinsByValue() {
        return true;
    }

    @Override
    public void onForgeCraft(ServerPlayer player) {
        this.refreshStockNow(player);
    }

    public Tab getStartTab() {
        return this.startTab;
    }

    public boolean wasMigrated() {
        return this.migrated;
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    // ================================================
    //  Coin stock (see CurrencyStockMenu)
    // ================================================

    private static final int STOCK_REFRESH_TICKS = 10;

    /**
     * Starts as an empty immutable map; on the client it is replaced by receiveStock, on the
     * server by refreshStockNow.
     */
    private Map<String, Integer> stock = Map.of();

    /**
     * Starts at zero, so the first server tick pre-decrements it to -1 and refreshes immediately.
     */
    private int ticksUntilStockRefresh;

    @Nullable
    private List<ItemStack> stockInputs;

    @Override
    public void receiveStock(Map<String, Integer> stock) {
        this.stock = stock;
    }

    @Override
    public Map<String, Integer> getStock() {
        return this.stock;
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // On the server, rescan the stock every STOCK_REFRESH_TICKS ticks.
        if (this.player instanceof ServerPlayer serverPlayer && --this.ticksUntilStockRefresh <= 0) {
            refreshStockNow(serverPlayer);
        }
    }

    public void refreshStockNow(ServerPlayer player) {
        // The countdown is reset before the null-tile check, so a menu without a tile still waits
        // the full interval before trying again.
        this.ticksUntilStockRefresh = STOCK_REFRESH_TICKS;
        if (this.tile == null) {
            return;
        }
        // One shared inventory walk for every count.
        List<InventoryUtil.ItemAccess> carried = InventoryUtil.findAllItems(player);
        if (this.stockInputs == null) {
            this.stockInputs = stockInputsOf(this.tile);
        }
        Map<String, Integer> fresh = CurrencyStockMenu.countStock(player, carried, this.stockInputs);
        CurrencyStockMenu.putBronzeValue(fresh, carried);
        // Skipping identical maps avoids sending a message every interval when nothing changed.
        if (fresh.equals(this.stock)) {
            return;
        }
        this.stock = fresh;
        // The message carries this menu's container id so the client can match it to the open
        // menu.
        ModNetwork.sendTo(new ClientboundCurrencyStockMessage(this.f_38840_, fresh), player);
    }

    /** The forge's input items: everything its recipe types accept plus the forged foci recipe outputs — coins excluded. */
    private static List<ItemStack> stockInputsOf(ForgeRecipeTileEntity forge) {
        // A LinkedHashSet drops duplicates across recipe types and foci outputs while keeping
        // first-seen order.
        Set<Item> items = new LinkedHashSet<>();
        for (ForgeRecipeType type : forge.getSupportedRecipeTypes()) {
            items.addAll(type.getRecipeConfig().getInputItemCache());
        }
        for (ConfigFocusRecipe configRecipe : ModConfigs.FORGED_FOCI_RECIPES.getConfigRecipes()) {
            // Each config recipe is built just to read its output item.
            VaultForgeRecipe recipe = configRecipe.makeRecipe();
            items.add(recipe.getOutput().m_41720_());
        }
        items.removeIf(item -> CoinDefinition.getCoinDefinition(item).isPresent());
        List<ItemStack> inputs = new ArrayList<>(items.size());
        items.forEach(item -> inputs.add(new ItemStack(item)));
        return inputs;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Menu indices: 0..26 main rows, 27..35 hotbar, 36 result.
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        // The copy preserves the pre-move stack so the count comparison and the return value can
        // use it.
        ItemStack original = stack.m_41777_();
        int inventorySlots = INVENTORY_SLOT_COUNT;

        boolean moved;
        if (index == RESULT_SLOT_INDEX) {
            // Shift-click on the result moves it into the inventory, filling from the end.
            moved = this.m_38903_(stack, 0, inventorySlots, true);
        } else if (index < MAIN_INVENTORY_ROWS_END) {
            // Main inventory -> hotbar.
            moved = this.m_38903_(stack, MAIN_INVENTORY_ROWS_END, inventorySlots, false);
        } else {
            // Hotbar -> main inventory.
            moved = this.m_38903_(stack, 0, MAIN_INVENTORY_ROWS_END, false);
        }
        // An empty return tells the caller nothing was moved.
        if (!moved) {
            return ItemStack.f_41583_;
        }
        // A fully moved stack leaves the slot emptied; a partial move only marks it changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // If the count did not drop, the empty stack is returned and onTake is not called.
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays open only while a forge tile exists and accepts the player.
        return this.tile != null && this.tile.stillValid(player);
    }

    /**
     * Which tab the screen shows first; sent as an enum by open.
     */
    public enum Tab {
        GEAR,
        FOCI,
        TRINKETS
    }

    @Override
    public String getStashStationKey() {
        // The station key is derived from the player's level and the forge position, not from the
        // tile object, so it works even when the tile is null.
        return StashStationMenu.stationKeyAt(this.player.f_19853_, this.tilePos);
    }
}
