/*
 * Backs the artisan station screen with a menu of the player's 36 inventory slots, one gear slot
 * fed by the station's block entity and five worn-gear slots, added in that index order. Both
 * sides ask check, sealCheck and stockView what an action would cost, and the server runs
 * applyAction, applySeal or applyLevelUp on the gear in the slot. On the server, counts are read
 * live from the player. The client only sees the stock map that refreshStock pushes every ten
 * ticks and after each action, and only when that map has changed. Shift-click routing in m_7648_
 * depends on the fixed slot indices declared below.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.ArtisanGearHolder;
import selnenor.vault.container.slot.ArmorTabSlot;
import selnenor.vault.container.slot.OffhandTabSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.gear.modification.ArtisanActions;
import selnenor.vault.gear.modification.GearModificationAction;
import selnenor.vault.gear.modification.GearSealing;
import selnenor.vault.gear.modification.UniqueLevelUp;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundCurrencyStockMessage;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VaultArtisanStationContainer extends AbstractElementContainer implements StashStationMenu, CurrencyStockMenu {
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 158;
    public static final int HOTBAR_Y = 216;
    public static final int GEAR_SLOT_X = 80;
    public static final int GEAR_SLOT_Y = 31;
    public static final int INVENTORY_SLOT_COUNT = 36;
    /**
     * The gear slot is added right after the 27 main and 9 hotbar slots, so it sits at index 36
     * and the worn slots follow at 37 to 41.
     */
    public static final int GEAR_SLOT_INDEX = INVENTORY_SLOT_COUNT;
    public static final int WORN_GEAR_X = -26;
    public static final int WORN_GEAR_Y = 12;
    public static final int WORN_GEAR_FIRST_INDEX = GEAR_SLOT_INDEX + 1;
    /**
     * Indices 0 to 26 are the main rows and 27 to 35 the hotbar, and shift-click swaps stacks
     * between these two ranges.
     */
    private static final int MAIN_INVENTORY_ROWS_END = 27;
    /**
     * The number of m_38946_ calls between periodic stock refreshes on the server.
     */
    private static final int STOCK_REFRESH_TICKS = 10;
    private static final int WORN_GEAR_PITCH = 18;
    private static final int WORN_OFFHAND_GAP = 4;

    /**
     * Top-to-bottom order of the worn slots; a position in this list plus WORN_GEAR_FIRST_INDEX
     * gives the slot index, which getWornGearSlots and moveBackOntoPlayer both rely on.
     */
    private static final List<EquipmentSlot> WORN_GEAR_ORDER =
            List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFFHAND);

    /**
     * Null when the block at pos is not an ArtisanGearHolder; the gear slot then uses a one-slot
     * scratch container, and m_6875_ reports the menu as invalid.
     */
    @Nullable
    private final ArtisanGearHolder holder;
    private final BlockPos tilePos;
    private final boolean migrated;
    private final ArtisanTab startTab;
    private final TabSlot gearSlot;
    /**
     * The last stock map computed by the server or received by the client; it starts empty, so
     * nothing counts as held until the first refresh.
     */
    private Map<String, Integer> stock = Map.of();
    /**
     * Starts at 0, so the first m_38946_ call on the server drops it below zero and refreshes at
     * once.
     */
    private int ticksUntilStockRefresh;

    public VaultArtisanStationContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory, boolean migrated, ArtisanTab startTab) {
        super(ModContainers.VAULT_ARTISAN_STATION_CONTAINER, windowId, playerInventory.f_35978_);
        this.tilePos = pos;
        this.migrated = migrated;
        this.startTab = startTab;
        BlockEntity tile = world.m_7702_(pos);
        this.holder = tile instanceof ArtisanGearHolder gearHolder ? gearHolder : null;

        // Player inventory indices 9 to 35 fill the three rows; for example row 1, column 2 maps
        // to index 2 + 9 + 9 = 20, placed at x 44, y 176.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(new TabSlot(playerInventory, column + row * 9 + 9,
                        INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        // Hotbar indices 0 to 8 come next, becoming menu indices 27 to 35.
        for (int column = 0; column < 9; ++column) {
            this.m_38897_(new TabSlot(playerInventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }

        Container gearInput = this.holder == null ? new SimpleContainer(1) : this.holder.getGearInput();
        // The gear slot takes only stacks that canWorkOn accepts, and holds at most one item.
        this.gearSlot = new TabSlot(gearInput, 0, GEAR_SLOT_X, GEAR_SLOT_Y) {
            @Override
            public boolean m_5857_(@Nonnull ItemStack stack) {
                return VaultArtisanStationContainer.canWorkOn(stack);
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        };
        this.gearSlot.setActive(false);
        this.m_38897_(this.gearSlot);
        this.addWornGearSlots(playerInventory);
    }

    /**
     * Stacks the five worn slots in a column left of the panel, 18 apart, with an extra 4 px
     * before the offhand; from y 12 the armor lands at 12, 30, 48 and 66, and the offhand at 84 +
     * 4 = 88.
     */
    private void addWornGearSlots(Inventory playerInventory) {
        int y = WORN_GEAR_Y;
        for (EquipmentSlot worn : WORN_GEAR_ORDER) {
            if (worn == EquipmentSlot.OFFHAND) {
                this.m_38897_(new OffhandTabSlot(playerInventory, 40,
                        WORN_GEAR_X, y + WORN_OFFHAND_GAP));
            } else {
                // Armor slots map to player inventory index 36 plus the equipment slot's m_20749_
                // value, while the offhand uses index 40 directly.
                this.m_38897_(new ArmorTabSlot(playerInventory, 36 + worn.m_20749_(),
                        WORN_GEAR_X, y, worn, playerInventory.f_35978_));
            }
            y += WORN_GEAR_PITCH;
        }
    }

    /**
     * Rejects anything that is not vault gear, and also the jewel, god charm, tool and necklace
     * items; everything else must carry gear data and pass GearRules for ARTISAN_SLOT.
     */
    public static boolean canWorkOn(ItemStack stack) {
        if (!(stack.m_41720_() instanceof VaultGearItem) || stack.m_41720_() == ModItems.JEWEL
                || stack.m_41720_() == ModItems.VAULT_GOD_CHARM || stack.m_41720_() == ModItems.TOOL
                || stack.m_41720_() == ModItems.VAULT_NECKLACE) {
            return false;
        }
        return VaultGearData.hasData(stack) && GearRules.allows(GearAction.ARTISAN_SLOT, stack);
    }

    public Slot getGearInputSlot() {
        return this.gearSlot;
    }

    /**
     * A view onto the menu's own slot list covering indices 37 to 41, in WORN_GEAR_ORDER.
     */
    public List<Slot> getWornGearSlots() {
        return this.f_38839_.subList(WORN_GEAR_FIRST_INDEX, WORN_GEAR_FIRST_INDEX + WORN_GEAR_ORDER.size());
    }

    public ItemStack getGear() {
        return this.gearSlot.m_7993_();
    }

    public boolean wasMigrated() {
        return this.migrated;
    }

    public ArtisanTab getStartTab() {
        return this.startTab;
    }

    public GearSealing.Check sealCheck() {
        return GearSealing.check(this.player, this.getGear(), this.stockView());
    }

    /**
     * The slot is notified only when the seal took, but stock is always refreshed so the client's
     * counts reflect anything spent; applyLevelUp and applyAction follow the same pattern.
     */
    public boolean applySeal(ServerPlayer player) {
        boolean sealed = GearSealing.apply(player, this.getGear());
        if (sealed) this.gearSlot.m_6654_();
        this.refreshStock(player);
        return sealed;
    }

    public boolean applyLevelUp(ServerPlayer player) {
        boolean raised = UniqueLevelUp.apply(player, this.getGear());
        if (raised) this.gearSlot.m_6654_();
        this.refreshStock(player);
        return raised;
    }

    /**
     * Passes the player, the current gear and stockView, so each side judges the action against
     * its own counts.
     */
    public GearModificationAction.Check check(ItemStack material) {
        return GearModificationAction.check(this.player, this.getGear(), material, this.stockView());
    }

    /**
     * Server counts come live from the player. On the client they come from getStockOf over the
     * synced map, where coins are read under the bronze block's key as a total bronze value.
     */
    public GearModificationAction.Stock stockView() {
        if (this.player instanceof ServerPlayer serverPlayer) {
            return GearModificationAction.Stock.of(serverPlayer);
        }
        return new GearModificationAction.Stock() {
            @Override
            public long count(ItemStack input) {
                return getStockOf(input);
            }

            @Override
            public long bronzeValue() {
                return getStockOf(ModBlocks.VAULT_BRONZE);
            }
        };
    }

    /**
     * action.material(target) chooses the material stack for the picked target before the action
     * is applied.
     */
    public boolean applyAction(ServerPlayer player, ArtisanActions.Action action, String target) {
        boolean applied = GearModificationAction.apply(player, this.getGear(), action.material(target));
        if (applied) this.gearSlot.m_6654_();
        this.refreshStock(player);
        return applied;
    }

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
        if (this.player instanceof ServerPlayer serverPlayer && --this.ticksUntilStockRefresh <= 0) {
            this.refreshStock(serverPlayer);
        }
    }

    /**
     * The countdown is reset first, so a refresh triggered by an action also postpones the next
     * periodic one.
     */
    private void refreshStock(ServerPlayer player) {
        this.ticksUntilStockRefresh = STOCK_REFRESH_TICKS;
        List<InventoryUtil.ItemAccess> carried = InventoryUtil.findAllItems(player);
        Map<String, Integer> fresh = new HashMap<>(CurrencyStockMenu.countStock(player, carried, stockInputs()));
        long bronzeValue = CoinDefinition.totalBronzeValue(carried);
        // Coins are stored as their total bronze value, capped at Integer.MAX_VALUE because the
        // map holds ints.
        fresh.put(CurrencyStockMenu.stockKey(ModBlocks.VAULT_BRONZE), (int) Math.min(Integer.MAX_VALUE, bronzeValue));
        // An unchanged map sends no packet, so a steady inventory causes no traffic after the
        // first sync.
        if (fresh.equals(this.stock)) return;
        this.stock = fresh;
        ModNetwork.sendTo(new ClientboundCurrencyStockMessage(this.f_38840_, fresh), player);
    }

    /**
     * Rebuilt on every refresh from every artisan button's material, plating, the seal and
     * level-up materials, and one faceted material per configured gear tag.
     */
    private static List<ItemStack> stockInputs() {
        List<ItemStack> inputs = new ArrayList<>();
        ArtisanActions.buttons().forEach(action -> inputs.add(action.material()));
        inputs.add(new ItemStack(ModItems.VAULT_PLATING));
        inputs.add(GearSealing.markStack());
        inputs.add(GearSealing.painiteStack());
        inputs.add(UniqueLevelUp.shardStack());
        inputs.add(UniqueLevelUp.scrapStack());
        for (String facetTag : ModConfigs.VAULT_GEAR_TAG_CONFIG.getTags()) {
            inputs.add(ArtisanActions.faceted().material(facetTag));
        }
        return inputs;
    }

    /**
     * Shift-click routing works as follows. From the gear slot, a stack first tries its matching
     * worn slot and then inventory slots 0 to 35. Workable gear goes into an empty gear slot
     * before any other rule applies, so even a worn piece lands there. Worn slots empty into the
     * inventory, and the main rows and hotbar trade with each other.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved;
        if (index == GEAR_SLOT_INDEX) {
            moved = moveBackOntoPlayer(stack) || this.m_38903_(stack, 0, INVENTORY_SLOT_COUNT, true);
        } else if (canWorkOn(stack) && !this.gearSlot.m_6657_()) {
            moved = this.m_38903_(stack, GEAR_SLOT_INDEX, GEAR_SLOT_INDEX + 1, false);
        } else if (index >= WORN_GEAR_FIRST_INDEX) {
            moved = this.m_38903_(stack, 0, INVENTORY_SLOT_COUNT, false);
        } else if (index < MAIN_INVENTORY_ROWS_END) {
            moved = this.m_38903_(stack, MAIN_INVENTORY_ROWS_END, INVENTORY_SLOT_COUNT, false);
        } else {
            moved = this.m_38903_(stack, 0, MAIN_INVENTORY_ROWS_END, false);
        }
        // A failed move leaves the slot untouched and returns an empty stack.
        if (!moved) return ItemStack.f_41583_;

        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count returns empty to signal that nothing moved; otherwise the slot's take
        // hook runs and the copy taken before the move is returned.
        if (stack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return original;
    }

    /**
     * Tries only the first worn slot, in WORN_GEAR_ORDER, that the gear is meant for. If that slot
     * is full it returns false rather than trying later entries, and the caller falls back to the
     * inventory.
     */
    private boolean moveBackOntoPlayer(ItemStack stack) {
        if (!(stack.m_41720_() instanceof VaultGearItem gearItem)) return false;
        for (int order = 0; order < WORN_GEAR_ORDER.size(); ++order) {
            if (gearItem.isIntendedForSlot(stack, WORN_GEAR_ORDER.get(order))) {
                int wornIndex = WORN_GEAR_FIRST_INDEX + order;
                return this.m_38903_(stack, wornIndex, wornIndex + 1, false);
            }
        }
        return false;
    }

    public BlockPos getTilePos() {
        return this.tilePos;
    }

    /**
     * The menu stays open only while the station block entity exists and accepts the player.
     */
    public boolean m_6875_(Player player) {
        return this.holder != null && this.holder.stillValid(player);
    }

    @Override
    public String getStashStationKey() {
        return StashStationMenu.stationKeyAt(this.player.f_19853_, this.tilePos);
    }
}
