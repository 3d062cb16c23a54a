/*
 * Lays out the extra curios slots beside the inventory as a scrollable panel with at most eight
 * visible rows. listEntries decides which curios positions appear and in what order. The panel
 * itself receives ready-made PanelSlots and only moves each slot, along with any cosmetic twin,
 * through MovableSlotPosition.placeSlot. The constructor places nothing, so scrollTo or
 * scrollToRow must run once before the slots have positions. Rows outside the visible window are
 * parked far above the screen instead of being removed.
 */
package selnenor.vault.container;

import selnenor.vault.container.slot.MovableSlotPosition;
import selnenor.vault.integration.curios.VaultCuriosSlots;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.world.inventory.Slot;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class VaultCuriosPanel {
    public static final int VISIBLE_ROWS = 8;
    public static final int ROW_HEIGHT = 18;
    private static final int MAX_COLUMNS = 2;
    private static final int OFF_SCREEN_Y = -1000;

    /**
     * The compact layout's equipment spots, in their fixed display order.
     */
    private static final List<String> COMPACT_EQUIPMENT_ORDER = List.of(
        "vault_charm", "blue_trinket", "deck", "red_trinket",
        "vault_pendant", "vault_pouch", "vault_magnet", "vault_pet");

    static {
        // Collects the identifiers of the equipment spots that leave the compact inventory and
        // therefore must appear in the compact panel; retired types (the compass) take no place.
        Set<String> inventorySpots = VaultInventoryLayout.EQUIPMENT_SPOTS.stream()
            .map(VaultInventoryLayout.EquipmentSpot::curiosIdentifier)
            .filter(identifier -> !VaultInventoryLayout.staysInCompactInventory(identifier))
            .filter(identifier -> !VaultCuriosSlots.isRetiredSlotType(identifier))
            .collect(Collectors.toSet());

        // Compared as sets, so order and duplicates don't matter here; a mismatch throws during
        // class initialization, and the class can't be used until the two lists agree.
        if (!inventorySpots.equals(Set.copyOf(COMPACT_EQUIPMENT_ORDER))) {
            throw new IllegalStateException("Compact panel order " + COMPACT_EQUIPMENT_ORDER
                + " doesn't list the inventory's equipment slots " + inventorySpots);
        }
    }

    /** One panel position: its slot and the matching cosmetic slot, if any. */
    public record PanelSlot(Slot slot, @Nullable Slot cosmeticSlot) {
    }

    /** Implemented by the containers that own a {@link VaultCuriosPanel}. */
    public interface Holder {
        @Nullable
        VaultCuriosPanel getVaultCuriosPanel();
    }

    /** What a panel row shows: a curios type and the slot index within it. */
    public record Entry(String identifier, int slotIndexInType) {
        public boolean isEquipmentSpot() {
            return VaultInventoryLayout.hasEquipmentSlot(identifier, slotIndexInType);
        }
    }

    /**
     * Every extra curios position in display order. Under the compact style, the compact equipment
     * spots lead the list in a fixed order, followed by the vault slot types, then the rest.
     */
    public static List<Entry> listEntries(Map<String, ICurioStacksHandler> curios, InventoryLayoutStyle style) {
        List<Entry> vaultEntries = new ArrayList<>();
        List<Entry> otherEntries = new ArrayList<>();

        if (style.isCompact()) {
            for (String curiosIdentifier : COMPACT_EQUIPMENT_ORDER) {
                // A fixed-order spot is added at slot index 0 only when its type exists with at
                // least one slot; visibility is not checked for these.
                ICurioStacksHandler stacksHandler = curios.get(curiosIdentifier);

                if (stacksHandler != null && stacksHandler.getSlots() > 0) {
                    vaultEntries.add(new Entry(curiosIdentifier, 0));
                }
            }
        }

        for (Map.Entry<String, ICurioStacksHandler> curio : curios.entrySet()) {
            ICurioStacksHandler stacksHandler = curio.getValue();

            // Hidden and retired slot types are skipped entirely.
            if (!stacksHandler.isVisible() || VaultCuriosSlots.isRetiredSlotType(curio.getKey())) {
                continue;
            }

            boolean vaultSlotType = VaultCuriosSlots.isVaultSlotType(curio.getKey());

            for (int slotIndexInType = 0; slotIndexInType < stacksHandler.getSlots(); slotIndexInType++) {
                // Positions that already have a dedicated equipment slot in the layout are left
                // out of the panel.
                if (VaultInventoryLayout.hasEquipmentSlot(curio.getKey(), slotIndexInType)) {
                    continue;
                }

                Entry entry = new Entry(curio.getKey(), slotIndexInType);

                // compact lists vault slot types before the rest of the panel
                if (style.isCompact() && vaultSlotType) {
                    vaultEntries.add(entry);
                } else {
                    otherEntries.add(entry);
                }
            }
        }

        // Other types follow in the iteration order of the map passed in, so their order depends
        // on that map.
        vaultEntries.addAll(otherEntries);
        return vaultEntries;
    }

    private final List<PanelSlot> panelSlots;
    private final int innerColumnX;
    private final int firstRowY;
    private final int columnStep;
    private final int cosmeticOffsetX;
    private final int columnCount;
    private final int rowCount;
    private int firstVisibleRow;

    /**
     * @param innerColumnX      x of the panel's rightmost column
     * @param cosmeticOffsetX   x of a cosmetic slot relative to its paired playable slot
     * @param columnStep        horizontal distance between two panel columns, to the left of the inner one
     */
    public VaultCuriosPanel(List<PanelSlot> panelSlots, int innerColumnX, int firstRowY, int columnStep, int cosmeticOffsetX) {
        this.panelSlots = List.copyOf(panelSlots);
        this.innerColumnX = innerColumnX;
        this.firstRowY = firstRowY;
        this.columnStep = columnStep;
        this.cosmeticOffsetX = cosmeticOffsetX;
        // Two columns are used only when there are more than eight slots, and rowCount is a
        // ceiling division; for example 17 slots give 2 columns and 9 rows, one more than fits, so
        // scrolling spans a single row.
        this.columnCount = this.panelSlots.size() > VISIBLE_ROWS ? MAX_COLUMNS : 1;
        this.rowCount = (this.panelSlots.size() + this.columnCount - 1) / this.columnCount;
    }

    public boolean isEmpty() {
        return this.panelSlots.isEmpty();
    }

    public int getColumnCount() {
        return this.columnCount;
    }

    public int getVisibleRowCount() {
        return Math.min(VISIBLE_ROWS, this.rowCount);
    }

    public int getFirstVisibleRow() {
        return this.firstVisibleRow;
    }

    public boolean canScroll() {
        return this.rowCount > VISIBLE_ROWS;
    }

    public boolean hasCosmeticSlots() {
        return this.panelSlots.stream().anyMatch(panelSlot -> panelSlot.cosmeticSlot() != null);
    }

    /** The scroll fraction of a single row. */
    public float getRowScrollStep() {
        // The max with 1 avoids dividing by zero when all rows fit; with 9 rows the last first row
        // is 1, giving a step of 1.0.
        return 1F / Math.max(1, this.getLastFirstRow());
    }

    /** @param scrollFraction clamped to 0..1; the nearest whole row to the fraction wins. */
    public void scrollTo(float scrollFraction) {
        // For example, with 12 rows the last first row is 4, so a fraction of 0.6 gives round(2.4)
        // = row 2.
        int lastFirstRow = this.getLastFirstRow();
        this.scrollToRow(Math.round(Math.max(0F, Math.min(1F, scrollFraction)) * lastFirstRow));
    }

    public void scrollToRow(int firstRow) {
        // Entries fill rows left to right. The last column sits at innerColumnX and earlier ones
        // step left by columnStep, so with two columns, column 0 is at innerColumnX - columnStep.
        this.firstVisibleRow = Math.max(0, Math.min(firstRow, this.getLastFirstRow()));

        for (int entryIndex = 0; entryIndex < this.panelSlots.size(); entryIndex++) {
            PanelSlot panelSlot = this.panelSlots.get(entryIndex);
            int row = entryIndex / this.columnCount;
            int column = entryIndex % this.columnCount;
            int x = this.innerColumnX - (this.columnCount - 1 - column) * this.columnStep;
            boolean visible = row >= this.firstVisibleRow && row < this.firstVisibleRow + VISIBLE_ROWS;
            // Hidden rows are moved to y -1000 rather than dropped, so every slot stays in the
            // menu.
            int y = visible ? this.firstRowY + (row - this.firstVisibleRow) * ROW_HEIGHT : OFF_SCREEN_Y;

            MovableSlotPosition.placeSlot(panelSlot.slot(), x, y);

            if (panelSlot.cosmeticSlot() != null) {
                MovableSlotPosition.placeSlot(panelSlot.cosmeticSlot(), x + this.cosmeticOffsetX, y);
            }
        }
    }

    /**
     * The highest valid first row, or 0 when every row fits.
     */
    private int getLastFirstRow() {
        return Math.max(0, this.rowCount - VISIBLE_ROWS);
    }
}
