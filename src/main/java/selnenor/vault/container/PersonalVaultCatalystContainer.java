/*
 * Backs a 9-by-4 grid of catalyst cells, tied to a player's saved personal vault entry, shown
 * above the player's inventory and hotbar. The constructor reads the greed tier once and copies
 * each stored catalyst into an in-memory inventory. It then adds the 36 grid slots before the 36
 * player slots, so every index below TOTAL_SLOTS is a grid cell. Grid changes flow back to the
 * data entry through CatalystSlot, and isCatalystSlotLocked compares the captured tier with the
 * configured tier for each cell.
 */
package selnenor.vault.container;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.world.data.PersonalVaultData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class PersonalVaultCatalystContainer extends OverSizedSlotContainer {

    public static final int GRID_COLS = 9;
    public static final int GRID_ROWS = 4;

    public static final int TOTAL_SLOTS = GRID_COLS * GRID_ROWS;

    private static final int GRID_START_Y = 18;
    private static final int GRID_START_X = 8;

    private final UUID playerId;
    private final PersonalVaultData.Entry dataEntry;

    private final OverSizedInventory gridInv;

    private final BlockPos pos;

    /**
     * This value is fixed for the life of the menu, so a tier gained while the menu is open
     * unlocks no cells until it is reopened.
     */
    private final int greedTier;

    public PersonalVaultCatalystContainer(int windowId, Player player, BlockPos pos) {
        super(ModContainers.PERSONAL_VAULT_CATALYST_CONTAINER, windowId, player);

        this.playerId = player.m_142081_();
        this.dataEntry = PersonalVaultData.getEntry(playerId);

        this.gridInv = new OverSizedInventory(TOTAL_SLOTS, s -> {}, t -> true);
        this.pos = pos;

        // Server players read the tier from saved world data, while the client reads
        // ClientGreedTreeData, so both sides see the same lock state only if the client's copy is
        // current.
        if (player instanceof ServerPlayer serverPlayer) {
            this.greedTier = PlayerGreedTreeData.get(serverPlayer.m_183503_())
                .getGreedTier(serverPlayer);
        } else {
            this.greedTier = ClientGreedTreeData.getGreedTier();
        }

        // This fills all 36 cells from the entry, whatever their lock state.
        initialiseInventoryFromData();

        buildGridSlots();
        addPlayerInventorySlots(player);
    }

    public BlockPos getBlockPos() {
        return pos;
    }
    
    public int getGreedTier() {
        return greedTier;
    }

    private void initialiseInventoryFromData() {
        for (int s = 0; s < TOTAL_SLOTS; s++) {
            ItemStack stack = dataEntry.getInfusedCatalyst(s);
            gridInv.m_6836_(s, stack);
        }
    }

    private void buildGridSlots() {
        for (int row = 0; row < GRID_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                int idx = row * GRID_COLS + col;
                // Cells are 18 pixels apart, so index 10 (row 1, column 1) is placed at x 26, y
                // 36.
                int x = GRID_START_X + col * 18;
                int y = GRID_START_Y + row * 18;
                m_38897_(new CatalystSlot(gridInv, idx, x, y));
            }
        }
    }

    private void addPlayerInventorySlots(Player player) {
        int invX = 8;
        int invY = 104;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory indices 9 to 35 fill three rows starting at y 104, and the
                // hotbar, indices 0 to 8, sits 58 pixels lower at y 162.
                m_38897_(new TabSlot(player.m_150109_(), col + (row * 9) + 9, invX + col * 18, invY + row * 18));
            }
        }

        for (int h = 0; h < 9; h++) {
            m_38897_(new TabSlot(player.m_150109_(), h, invX + h * 18, invY + 58));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Moves the clicked slot's stack across sections. A grid stack goes to the player slots,
        // and a player stack moves only if it is a super catalyst, into the first unlocked empty
        // grid cell.
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stackInSlot = slot.m_7993_();
        ItemStack resultCopy = stackInSlot.m_41777_();

        if (index < TOTAL_SLOTS) {
            // The range from TOTAL_SLOTS to the end covers all 36 player slots.
            if (!moveOverSizedItemStackTo(stackInSlot, slot, TOTAL_SLOTS, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            if (!InfusedCatalystItem.isSuper(stackInSlot)) {
                return ItemStack.f_41583_;
            }

            // A single target cell is chosen, so one catalyst lands in one cell; if no cell is
            // free, nothing moves.
            OptionalInt targetSlot = findFirstUnlockedEmptySlot();
            if (targetSlot.isEmpty()) {
                return ItemStack.f_41583_;
            }

            int slotIndex = targetSlot.getAsInt();
            if (!moveOverSizedItemStackTo(stackInSlot, slot, slotIndex, slotIndex + 1, false)) {
                return ItemStack.f_41583_;
            }
        }

        // An unchanged count means nothing moved, so an empty stack is returned and the hooks
        // below are skipped.
        if (stackInSlot.m_41613_() == resultCopy.m_41613_()) {
            return ItemStack.f_41583_;
        }

        // For a grid source, the call below reaches CatalystSlot's override, which records the
        // cell's new contents in the data entry.
        slot.m_142406_(player, stackInSlot);
        slot.m_6654_();
        return resultCopy;
    }

    private OptionalInt findFirstUnlockedEmptySlot() {
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            // The scan runs in index order, so lower cells win. A cell qualifies only if it is
            // empty in the grid inventory and unlocked at the captured tier.
            if (gridInv.m_8020_(i).m_41619_() && !isCatalystSlotLocked(i, greedTier)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    public static boolean isCatalystSlotLocked(int slotIndex, int greedTier) {
        // With no config loaded, every cell is treated as locked.
        if (ModConfigs.PERSONAL_VAULT == null) {
            return true;
        }
        int requiredTier = ModConfigs.PERSONAL_VAULT.getCatalystRequiredTier(slotIndex);
        // For example, tier 3 against a required tier of 5 is locked, and a tier of 5 or more
        // unlocks the cell.
        return greedTier < requiredTier;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /**
     * A grid slot bound to one catalyst index, so its lock checks and data writes always use that
     * index.
     */
    public class CatalystSlot extends TabSlot {
        private final int catalystSlot;

        CatalystSlot(OverSizedInventory inv, int index, int x, int y) {
            super(inv, index, x, y);
            this.catalystSlot = index;
        }

        public boolean locked() {
            return isCatalystSlotLocked(catalystSlot, greedTier);
        }

        public int getCatalystSlotIndex() {
            return catalystSlot;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Locked cells refuse every stack; unlocked cells take only non-empty super catalysts.
            if (locked()) {
                return false;
            }

            return !stack.m_41619_() && InfusedCatalystItem.isSuper(stack);
        }

        @Override
        public boolean m_8010_(Player player) {
            return !locked();
        }

        @Override
        public void m_6654_() {
            super.m_6654_();

            // An empty cell removes its entry from the data, and a super catalyst is written back.
            // Any other non-empty stack leaves the stored data as it was.
            ItemStack current = m_7993_();
            if (current.m_41619_()) {
                dataEntry.removeInfusedCatalyst(catalystSlot);
            } else if (InfusedCatalystItem.isSuper(current)) {
                dataEntry.placeInfusedCatalyst(catalystSlot, current.m_41777_());
            }
        }

        @Override
        public int m_5866_(ItemStack stack) {
            return 1;
        }

        public List<Component> getTooltip() {
            List<Component> tooltip = new ArrayList<>();

            // With no config, no required tier is known, so the tooltip is empty.
            if (ModConfigs.PERSONAL_VAULT == null) {
                return tooltip;
            }

            int requiredTier = ModConfigs.PERSONAL_VAULT.getCatalystRequiredTier(catalystSlot);

            // These two lines appear whenever config is loaded, whether or not the cell is locked;
            // the current tier is added only while it is below the requirement.
            tooltip.add(new TextComponent("Locked Slot").m_130940_(ChatFormatting.RED));
            tooltip.add(new TextComponent("Unlocks at Greed Tier " + requiredTier).m_130940_(ChatFormatting.GRAY));

            if (greedTier < requiredTier) {
                tooltip.add(new TextComponent("Current Tier: " + greedTier).m_130940_(ChatFormatting.DARK_GRAY));
            }

            return tooltip;
        }
    }
}
