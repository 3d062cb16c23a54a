package selnenor.vault.container;

import selnenor.vault.container.slot.ArmorTabSlot;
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
    private static final EquipmentSlot[] ARMOR_ORDER = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final InventoryLayoutStyle layoutStyle;
    private final List<MovableSlotPosition> positions = new ArrayList<>();
    private final List<VaultEquipmentSlot> equipmentSlots = new ArrayList<>();
    private final int gearSlotCount;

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
    }

    /** The tab shows only the fixed equipment spots, no scrolling curios panel. */
    @Nullable
    @Override
    public VaultCuriosPanel getVaultCuriosPanel() {
        return null;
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
}
