package selnenor.vault.container;

import selnenor.vault.container.slot.ArmorTabSlot;
import selnenor.vault.container.slot.spi.IMovableSlot;
import selnenor.vault.container.slot.MovableSlotPosition;
import selnenor.vault.container.slot.OffhandTabSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.slot.VaultEquipmentSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModContainers;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * The statistics tab of the player screen: the player's worn gear, off-hand, vault equipment
 * slots and inventory, so gear can be swapped while the stats it gives are read. Its data is the
 * player the stats are read from. The screen moves every slot below its tab bar through
 * setSlotPositionOffset.
 */
public class StatisticsTabContainer extends AbstractElementContainer implements VaultCuriosPanel.Holder {
    private static final int SLOT_SIZE = 18;
    private static final int ARMOR_X = 8;
    private static final int ARMOR_Y = 8;
    private static final int MAIN_INVENTORY_X = 8;
    private static final int MAIN_INVENTORY_Y = 102;
    private static final int HOTBAR_Y = 160;
    /** Inventory indices of the off-hand and of the helmet; boots sit at 36. */
    private static final int OFFHAND_INDEX = 40;
    private static final int HELMET_INDEX = 39;
    /**
     * Where the panel's slots sit, relative to the window: the inner column 21 px left of it (31
     * with a scrollbar of 10 beside them), the first row 11 below the slot origin, as the curios
     * element draws its cells.
     */
    private static final int PANEL_INNER_COLUMN_X = -21;
    private static final int PANEL_SCROLLBAR_WIDTH = 10;
    private static final int PANEL_FIRST_ROW_Y = 11;
    private static final EquipmentSlot[] ARMOR_ORDER = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final InventoryLayoutStyle layoutStyle;
    private final List<MovableSlotPosition> positions = new ArrayList<>();
    private final List<VaultEquipmentSlot> equipmentSlots = new ArrayList<>();
    private final List<PanelCurioSlot> panelCurioSlots = new ArrayList<>();
    private final int gearSlotCount;
    private final VaultCuriosPanel curiosPanel;

    public StatisticsTabContainer(int id, Player player) {
        super(ModContainers.STATISTICS_TAB_CONTAINER, id, player);
        this.layoutStyle = VaultInventoryLayout.getStyle(player);
        Inventory inventory = player.m_150109_();

        for (int i = 0; i < ARMOR_ORDER.length; i++) {
            this.addMovable(new ArmorTabSlot(inventory, HELMET_INDEX - i, ARMOR_X, ARMOR_Y + i * SLOT_SIZE, ARMOR_ORDER[i], player));
        }
        this.addMovable(new OffhandTabSlot(inventory, OFFHAND_INDEX, VaultInventoryLayout.OFFHAND_X, VaultInventoryLayout.OFFHAND_Y));

        for (VaultInventoryLayout.EquipmentSpot spot : VaultInventoryLayout.EQUIPMENT_SPOTS) {
            VaultEquipmentSlot equipmentSlot = new VaultEquipmentSlot(player, spot.curiosIdentifier(), spot.x(), spot.y());
            this.m_38897_(equipmentSlot);
            VaultInventoryLayout.placeEquipmentSlotForStyle(equipmentSlot, this.layoutStyle);
            this.equipmentSlots.add(equipmentSlot);
        }
        this.gearSlotCount = this.f_38839_.size();

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addMovable(new TabSlot(inventory, 9 + row * 9 + column, MAIN_INVENTORY_X + column * SLOT_SIZE, MAIN_INVENTORY_Y + row * SLOT_SIZE));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addMovable(new TabSlot(inventory, column, MAIN_INVENTORY_X + column * SLOT_SIZE, HOTBAR_Y));
        }

        // The other curio slots go into the panel left of the window, after the inventory.
        List<VaultCuriosPanel.PanelSlot> panelSlots = new ArrayList<>();
        CuriosApi.getCuriosHelper().getCuriosHandler(player).ifPresent(curios -> {
            for (VaultCuriosPanel.Entry entry : VaultCuriosPanel.listEntries(curios.getCurios(), this.layoutStyle)) {
                PanelCurioSlot slot = new PanelCurioSlot(curios.getCurios().get(entry.identifier()).getStacks(), entry.slotIndexInType());
                this.m_38897_(slot);
                this.panelCurioSlots.add(slot);
                panelSlots.add(new VaultCuriosPanel.PanelSlot(slot, null));
            }
        });
        // A scrollbar beside the slots moves the inner column further left.
        boolean scrolls = new VaultCuriosPanel(panelSlots, 0, 0, 0, 0).canScroll();
        this.curiosPanel = new VaultCuriosPanel(panelSlots, PANEL_INNER_COLUMN_X - (scrolls ? PANEL_SCROLLBAR_WIDTH : 0), PANEL_FIRST_ROW_Y, SLOT_SIZE, SLOT_SIZE);
        this.curiosPanel.scrollToRow(0);
    }

    private void addMovable(Slot slot) {
        this.m_38897_(slot);
        this.positions.add(new MovableSlotPosition(slot, slot.f_40220_, slot.f_40221_));
    }

    /** The player whose statistics the tab shows. */
    @Nullable
    public Player getData() {
        return this.player;
    }

    public InventoryLayoutStyle getLayoutStyle() {
        return this.layoutStyle;
    }

    /** Shifts every slot by the same offset, keeping their layout positions as origins. */
    public void setSlotPositionOffset(int x, int y) {
        for (MovableSlotPosition position : this.positions) {
            position.setOffset(x, y);
        }
        for (VaultEquipmentSlot equipmentSlot : this.equipmentSlots) {
            equipmentSlot.setPositionOffset(x, y);
        }
        for (PanelCurioSlot panelCurioSlot : this.panelCurioSlots) {
            panelCurioSlot.setPositionOffset(x, y);
        }
    }

    /** The player's other curio slots, beside the fixed equipment spots. */
    @Nullable
    @Override
    public VaultCuriosPanel getVaultCuriosPanel() {
        return this.curiosPanel;
    }

    /**
     * Gear (armour, off-hand, equipment) goes back to the inventory; an inventory stack goes to the
     * first gear slot that takes it, else between the main inventory and the hotbar.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int mainStart = this.gearSlotCount;
        int hotbarStart = mainStart + 27;
        int end = hotbarStart + 9;

        if (index < this.gearSlotCount) {
            if (!this.m_38903_(stack, mainStart, end, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, 0, this.gearSlotCount, false)) {
            if (index < hotbarStart) {
                if (!this.m_38903_(stack, hotbarStart, end, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.m_38903_(stack, mainStart, hotbarStart, false)) {
                return ItemStack.f_41583_;
            }
        }

        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return stack.m_41613_() == original.m_41613_() ? ItemStack.f_41583_ : original;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** A curio slot of the panel: placed by the panel, shifted with the other slots. */
    private static final class PanelCurioSlot extends SlotItemHandler implements IMovableSlot {
        private final MovableSlotPosition position = new MovableSlotPosition(this, 0, 0);

        private PanelCurioSlot(IItemHandler stacks, int index) {
            super(stacks, index, 0, 0);
        }

        @Override
        public void setPositionOffset(int x, int y) {
            this.position.setOffset(x, y);
        }

        @Override
        public void moveOrigin(int x, int y) {
            this.position.moveOrigin(x, y);
        }
    }
}
