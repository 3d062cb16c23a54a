/*
 * Shows a player's 9-by-9 personal vault grid through a seven-row scrolling window, above the
 * player's inventory and hotbar. Each cell's stored status sets what it first shows: rocks become
 * vault rock items, filled cells show their stored item, and the rest start empty. The 81 grid
 * slots are added first, then scrollTo(0) moves rows outside the window off screen by writing slot
 * y positions through reflection, and the 36 player slots come last. DataSlot decides what may
 * enter or leave each cell and writes every change back to the data entry.
 */
package selnenor.vault.container;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.world.data.PersonalVaultData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class PersonalVaultContainer extends OverSizedSlotContainer{

    public static final int GRID_SIZE = 9;
    public static final int TOTAL_SLOTS = GRID_SIZE * GRID_SIZE;

    private static final int VISIBLE_ROWS = 7;

    /**
     * Set once by the static block below and shared by every instance; scrollTo writes through it.
     */
    private static Field slotYField;

    // The last int field declared in Slot is used as the slot's y position
    static {
        for (Field f : Slot.class.getDeclaredFields()) {
            if (f.getType() == int.class) {
                f.setAccessible(true);
                slotYField = f;
            }
        }
    }

    private static final int GRID_START_Y = 18;

    private final UUID playerId;
    private final PersonalVaultData.Entry dataEntry;

    private final OverSizedInventory gridInv;
    /**
     * The first visible row, which scrollTo keeps between 0 and GRID_SIZE minus VISIBLE_ROWS.
     */
    private int startRow = 0;

    protected final BlockPos pos;

    public PersonalVaultContainer(int windowId, Player player, BlockPos pos) {
        super(ModContainers.PERSONAL_VAULT_CONTAINER, windowId, player);

        this.playerId = player.m_142081_();
        this.dataEntry = PersonalVaultData.getEntry(playerId);
        this.gridInv = new OverSizedInventory(TOTAL_SLOTS, s -> {}, t -> true);
        this.pos = pos;

        initialiseInventoryFromData();

        buildGridSlots();
        // This call must come after the grid slots exist and before the player slots are added,
        // because scrollTo treats the first 81 slots in the list as the grid.
        scrollTo(0);
        addPlayerInventorySlots(player);
    }

    private void initialiseInventoryFromData(){
        for (int s = 0; s < TOTAL_SLOTS; s++) {
            ItemStack stack = ItemStack.f_41583_;
            // LOCKED, and any status not listed, falls to the default branch and starts empty, as
            // UNLOCKED does.
            switch (dataEntry.getSlotStatus(s)) {
                case ROCK:
                    stack = new ItemStack(ModItems.VAULT_ROCK);
                    break;
                case FILLED:
                    // A FILLED cell with no stored item also shows empty.
                    stack = dataEntry.getSlotItems().getOrDefault(s, ItemStack.f_41583_);
                    break;
                case UNLOCKED:
                    stack = ItemStack.f_41583_;
                    break;
                default:
                    break;
            }
            gridInv.m_6836_(s, stack);
        }
    }


    public OverSizedInventory getGridInventory() {
        return gridInv;
    }

    private void buildGridSlots() {
        int startX = 8;
        for (int row = 0; row < GRID_SIZE; row++) {
            for (int col = 0; col < GRID_SIZE; col++) {
                int idx = row * GRID_SIZE + col;
                int x = startX + col * 18;
                // These y values are provisional, because scrollTo overwrites every grid slot's y
                // right after the slots are built.
                int y = GRID_START_Y + row * 18;
                m_38897_(new DataSlot(gridInv, idx, x, y));
            }
        }
    }

    public void scrollTo(int row) {
        // The row is clamped to 0..2, so scrollTo(5) gives startRow 2 and shows rows 2 to 8.
        startRow = Mth.m_14045_(row, 0, GRID_SIZE - VISIBLE_ROWS);
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            Slot slot = this.f_38839_.get(i);
            // rel is the slot's row relative to the window. With startRow 2, slot 20 (row 2) has
            // rel 0 and lands at y 18, while slot 10 (row 1) has rel -1 and is hidden.
            int rel = i / GRID_SIZE - startRow;
            int newY = (rel >= 0 && rel < VISIBLE_ROWS)
                    ? GRID_START_Y + rel * 18
                    : -2000;

            try {
                slotYField.setInt(slot, newY);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void centerOnSlot(int slotIndex) {
        // half is 3 for seven visible rows. Slot 40 is in row 4, so scrollTo(1) shows rows 1 to 7;
        // slot 0 asks for row -3, which is clamped to 0.
        int row  = slotIndex / GRID_SIZE;
        int half = (VISIBLE_ROWS - 1) / 2;
        this.scrollTo(row - half);
    }

    private void addPlayerInventorySlots(Player player) {

        int invX = 8;
        // The seven visible grid rows end at y 144, so the player section starts below them at y
        // 158.
        int invY = 158;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new TabSlot(player.m_150109_(), col + (row * 9) + 9, invX + col * 18, invY + row * 18));
            }
        }

        for (int h = 0; h < 9; h++) {
            m_38897_(new TabSlot(player.m_150109_(), h, invX + h * 18, invY + 58));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {

        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stackInSlot = slot.m_7993_();
        ItemStack resultCopy = stackInSlot.m_41777_();

        if (index < TOTAL_SLOTS) {
            // Grid stacks go to the player slots, at indices 81 onward.
            if (!moveOverSizedItemStackTo(stackInSlot, slot, TOTAL_SLOTS, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            // From the player side, only super inscriptions move, into the one cell the data entry
            // reports from findFirstValidSlot.
            if (!InscriptionData.from(stackInSlot).isSuper()) {
                return ItemStack.f_41583_;
            }

            OptionalInt target = dataEntry.findFirstValidSlot();
            if (target.isEmpty()) {
                return ItemStack.f_41583_;
            }

            int slotIndex = target.getAsInt();
            if (!moveOverSizedItemStackTo(stackInSlot, slot, slotIndex, slotIndex + 1, false)) {
                return ItemStack.f_41583_;
            }
        }

        // An unchanged count means nothing moved, so an empty stack is returned and the hooks are
        // skipped.
        if (stackInSlot.m_41613_() == resultCopy.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, stackInSlot);
        // For a grid source, this reaches DataSlot's override, which records the removal in the
        // data entry.
        slot.m_6654_();
        return resultCopy;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public class DataSlot extends TabSlot {
        /**
         * This equals the inventory index, which is row times 9 plus column.
         */
        public final int pvSlot;

        DataSlot(OverSizedInventory inv, int index, int x, int y) {
            super(inv, index, x, y);
            this.pvSlot = index;
        }

        /**
         * Rock and locked cells count as locked; filled and unlocked cells do not.
         */
        public boolean locked() {
            switch (dataEntry.getSlotStatus(pvSlot)) {
                case ROCK:
                case LOCKED:
                    return true;
                default:
                    return false;
            }
        }

        public PersonalVaultData.Entry.SlotStatus getSlotStatus() {
            // Reads through PersonalVaultData.getEntry on each call, not through the cached
            // dataEntry field.
            return PersonalVaultData.getEntry(playerId).getSlotStatus(pvSlot);
        }

        private boolean isSuper(ItemStack stack) {
            return !stack.m_41619_() && InscriptionData.from(stack).isSuper();
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Placement needs a non-empty super inscription, an UNLOCKED cell, and a true
            // hasAdjacentRoomOrRock result for this cell.
            if (stack.m_41619_() || !InscriptionData.from(stack).isSuper()) {
                return false;
            }

            return dataEntry.getSlotStatus(pvSlot) == PersonalVaultData.Entry.SlotStatus.UNLOCKED
                    && dataEntry.hasAdjacentRoomOrRock(pvSlot);
        }

        @Override
        public boolean m_8010_(Player player) {
            // Removal is refused for locked or rock cells, for anything that is not a super
            // inscription, and when wouldDisconnectIfRemoved is true for this cell.
            if (this.locked())
                return false;
            if (!isSuper(this.m_7993_()))
                return false;
            if (dataEntry.wouldDisconnectIfRemoved(this.pvSlot))
                return false;
            return true;
        }

        @Override
        public void m_6654_() {
            super.m_6654_();

            ItemStack current = m_7993_();
            // Works like the catalyst slots: an empty cell clears the stored inscription, a super
            // one is stored, and anything else leaves the data untouched.
            if (current.m_41619_()) {
                dataEntry.removeInscription(pvSlot);
            } else if (isSuper(current)) {
                dataEntry.placeInscription(pvSlot, current.m_41777_());
            }
        }

        @Override
        public int m_5866_(ItemStack stack) {
            return 1;
        }

        public List<Component>getTooltip(){
            List<Component> tooltip = new ArrayList<>();

            int ring = PersonalVaultData.Entry.getRing(this.pvSlot);

            // Ring 0 always needs tier 1; every other ring uses the configured level.
            int requiredLevel = ring == 0 ? 1 : ModConfigs.PERSONAL_VAULT.getRingRequiredLevel(ring);
            tooltip.add(
                    new TextComponent("Locked Slot")
                            .m_130940_(ChatFormatting.RED));

            tooltip.add(
                    new TextComponent("Unlocks at Greed Tier " + requiredLevel)
                            .m_130940_(ChatFormatting.GRAY)
            );

            // The current tier comes from ClientGreedTreeData, so this line reflects the client's
            // copy of the tier.
            int currentLevel = ClientGreedTreeData.getGreedTier();

            if (currentLevel < requiredLevel) {
                tooltip.add(
                        new TextComponent("Current Tier: " + currentLevel)
                                .m_130940_(ChatFormatting.DARK_GRAY)
                );
            }return tooltip;
        }
    }
}
