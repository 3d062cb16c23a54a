package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.AugmentItem;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.InscriptionItem;
import selnenor.vault.item.SigilItem;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.data.InscriptionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * The crystal workbench's contents: one crystal slot, one slot per socket, then the list rows.
 */
public final class CrystalWorkbenchWorkspace extends SimpleContainer {

    /** Slot 0: the crystal under modification. */
    public static final int CRYSTAL_SLOT = 0;

    /** Slots 1..5: one item per socket. */
    public static final int FIRST_SOCKET_SLOT = 1;

    /**
     * The declaration order fixes each socket's slot: SEAL 1, AUGMENT 2, OBJECTIVE_MODIFIER 3,
     * CAPSTONE 4, SIGIL 5. Reordering these shifts where saved items load.
     */
    public enum Socket {
        SEAL("Seal", "Objective"),
        AUGMENT("Augment", "Theme"),
        OBJECTIVE_MODIFIER("Objective Modifier", "Objective Modifier"),
        CAPSTONE("Capstone", "Capstone"),
        SIGIL("Sigil", "Sigil");

        private final String displayName;
        private final String sets;

        Socket(String displayName, String sets) {
            this.displayName = displayName;
            this.sets = sets;
        }

        public String displayName() {
            return this.displayName;
        }

        /** What a socket actually writes — the socket's NAME names the item, not the result. */
        public String sets() {
            return this.sets;
        }

        /** The container slot this socket's item lives in. */
        public int slot() {
            return CrystalWorkbenchWorkspace.FIRST_SOCKET_SLOT + this.ordinal();
        }

        /**
         * Whether the item fits this socket, judged by item tags or item type.
         */
        public boolean accepts(ItemStack stack) {
            return switch (this) {
                case SEAL -> stack.m_204117_(ModItems.CRYSTAL_SEALS_TAG);
                // Augments count only when they are not legacy. Sigils count only when populated.
                case AUGMENT -> stack.m_41720_() instanceof AugmentItem && !AugmentItem.isLegacy(stack);
                case OBJECTIVE_MODIFIER -> stack.m_204117_(ModItems.CRYSTAL_OBJECTIVE_MODIFIERS_TAG);
                case CAPSTONE -> stack.m_204117_(ModItems.CRYSTAL_CAPSTONES_TAG);
                case SIGIL -> stack.m_150930_(ModItems.SIGIL) && SigilItem.isPopulated(stack);
            };
        }

        /** The socket an item could sit in, judged by the tags alone — the caller checks occupancy. */
        public static Optional<Socket> forItem(ItemStack stack) {
            // The first socket in declaration order that accepts the item wins.
            for (Socket socket : values()) {
                if (socket.accepts(stack)) {
                    return Optional.of(socket);
                }
            }

            return Optional.empty();
        }
    }

    /** Why {@link #listRefusal} said no. */
    public enum ListRefusal {
        NOT_A_LIST_ITEM,
        SUPER_CATALYST,
        SUPER_INSCRIPTION,
        LIST_FULL
    }

    /** Implemented by whatever owns a workspace. */
    public interface Holder {
        CrystalWorkbenchWorkspace getCrystalWorkbenchWorkspace();
    }

    /**
     * 1 + 5 sockets = 6. The list rows take slots 6 to 105, so the container holds 106 slots.
     */
    public static final int FIRST_LIST_SLOT = FIRST_SOCKET_SLOT + Socket.values().length;
    public static final int MOST_IN_LIST = 100;

    public static final int LIST_ROWS = 100;

    private static final String TAG_KEY = "crystalWorkbenchWorkspace";
    private static final String SHOWN_TAG_KEY = "crystalWorkbenchShown";

    private static final int TOOLTIP_LINES = 6;

    public CrystalWorkbenchWorkspace() {
        super(FIRST_LIST_SLOT + MOST_IN_LIST);
    }

    /**
     * The slot limit equals the whole list cap, so a single row can hold the entire list.
     */
    @Override
    public int m_6893_() {
        return MOST_IN_LIST;
    }

    public ItemStack crystal() {
        return this.m_8020_(CRYSTAL_SLOT);
    }

    public ItemStack socket(Socket socket) {
        return this.m_8020_(socket.slot());
    }

    /** Every filled list slot, in row order. */
    public List<ItemStack> listRows() {
        List<ItemStack> rows = new ArrayList<>();

        for (int row = 0; row < LIST_ROWS; row++) {
            ItemStack stack = this.m_8020_(FIRST_LIST_SLOT + row);
            if (!stack.m_41619_()) {
                rows.add(stack);
            }
        }

        return rows;
    }

    /** Total item count across all list rows, counted toward {@link #MOST_IN_LIST}. */
    public int itemsInList() {
        int count = 0;

        for (int row = 0; row < LIST_ROWS; row++) {
            count += this.m_8020_(FIRST_LIST_SLOT + row).m_41613_();
        }

        return count;
    }

    public static boolean isListItem(ItemStack stack) {
        return stack.m_41720_() instanceof InfusedCatalystItem
            || stack.m_41720_() instanceof InscriptionItem;
    }

    public static boolean isCrystal(ItemStack stack) {
        return stack.m_41720_() instanceof VaultCrystalItem;
    }

    /**
     * Why the stack may not go into the list, or empty if it may.
     * Super catalysts and super inscriptions are refused.
     */
    public Optional<ListRefusal> listRefusal(ItemStack stack) {
        // Checks run in this order, so a super catalyst offered to a full list reports
        // SUPER_CATALYST, not LIST_FULL.
        if (!isListItem(stack)) {
            return Optional.of(ListRefusal.NOT_A_LIST_ITEM);
        }

        if (stack.m_41720_() instanceof InfusedCatalystItem && InfusedCatalystItem.isSuper(stack)) {
            return Optional.of(ListRefusal.SUPER_CATALYST);
        }

        if (stack.m_41720_() instanceof InscriptionItem && InscriptionData.from(stack).isSuper()) {
            return Optional.of(ListRefusal.SUPER_INSCRIPTION);
        }

        // The cap counts items, not rows. For example, 100 single items in 100 rows fill the list.
        if (this.itemsInList() >= MOST_IN_LIST) {
            return Optional.of(ListRefusal.LIST_FULL);
        }

        return Optional.empty();
    }

    /** How much of {@code moving} the list can still hold. */
    public int roomInList(ItemStack moving) {
        if (this.listRefusal(moving).isPresent()) {
            return 0;
        }

        // Example: with 95 items already listed and a stack of 10 offered, there is room for 5.
        return Math.min(moving.m_41613_(), MOST_IN_LIST - this.itemsInList());
    }

    /**
     * Moves up to {@code wanted} of {@code moving} into the list: top-up of an existing row
     * first, then the first empty row. Infused catalysts get their tag normalized first.
     *
     * @return how many were actually taken — 0 when nothing of this kind goes into the list
     */
    public int putInList(ItemStack moving, int wanted) {
        // The tag is normalized before the row comparison below, so the comparison sees the
        // normalized tag.
        if (moving.m_41720_() instanceof InfusedCatalystItem) {
            InfusedCatalystItem.normalizeTag(moving);
        }

        // Take the smallest of the request, the stack size and the room left. A refusal makes this
        // 0, and nothing is moved.
        int left = Math.min(Math.min(wanted, moving.m_41613_()), this.roomInList(moving));
        int start = left;

        for (int row = 0; row < LIST_ROWS && left > 0; row++) {
            ItemStack held = this.m_8020_(FIRST_LIST_SLOT + row);
            // Everything goes into the first matching row. The total cap of 100 equals the slot
            // limit, so that row cannot go past it.
            if (!held.m_41619_() && ItemStack.m_150942_(held, moving)) {
                held.m_41769_(left);
                left = 0;
            }
        }

        // Only if no row matched is a single empty row filled, with a copy of the stack trimmed to
        // the amount.
        for (int row = 0; row < LIST_ROWS && left > 0; row++) {
            if (this.m_8020_(FIRST_LIST_SLOT + row).m_41619_()) {
                ItemStack placed = moving.m_41777_();
                placed.m_41764_(left);
                this.m_6836_(FIRST_LIST_SLOT + row, placed);
                left = 0;
            }
        }

        int moved = start - left;
        // The caller's stack loses exactly what was placed, so its count is the remainder.
        moving.m_41774_(moved);
        this.m_6596_();
        return moved;
    }

    /** Removes up to {@code wanted} of the row, then closes any gap in the list. */
    public ItemStack takeFromList(int row, int wanted) {
        if (!isListRow(row)) {
            return ItemStack.f_41583_;
        }

        ItemStack held = this.m_8020_(FIRST_LIST_SLOT + row);
        if (held.m_41619_()) {
            return ItemStack.f_41583_;
        }

        // Compacting after every take keeps filled rows contiguous from row 0, which moveListRow's
        // indexes depend on.
        ItemStack taken = held.m_41620_(Math.min(wanted, held.m_41613_()));
        this.compactList();
        return taken;
    }

    /** Moves a row to a new position in the list. */
    public void moveListRow(int from, int to) {
        List<ItemStack> rows = new ArrayList<>(this.listRows());
        // from and to index the filled rows only. Out-of-range or equal indexes do nothing.
        if (from < 0 || from >= rows.size() || to < 0 || to >= rows.size() || from == to) {
            return;
        }

        rows.add(to, rows.remove(from));
        this.writeList(rows);
    }

    /** Shifts rows up over any hole and empties the tail. */
    public void compactList() {
        this.writeList(this.listRows());
    }

    private void writeList(List<ItemStack> rows) {
        // Every row is written, so rows past the list's size become empty.
        for (int row = 0; row < LIST_ROWS; row++) {
            this.m_6836_(FIRST_LIST_SLOT + row,
                row < rows.size() ? rows.get(row) : ItemStack.f_41583_);
        }
    }

    public static boolean isListRow(int row) {
        return row >= 0 && row < LIST_ROWS;
    }

    @Override
    public boolean m_7983_() {
        // Crystal and socket slots count as well, not only the list.
        for (int slot = 0; slot < this.m_6643_(); slot++) {
            if (!this.m_8020_(slot).m_41619_()) {
                return false;
            }
        }

        return true;
    }

    // ---- persistence ----

    public void save(CompoundTag tag) {
        NonNullList<ItemStack> items = NonNullList.m_122780_(this.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, this.m_8020_(slot));
        }

        tag.m_128365_(TAG_KEY, ContainerHelper.m_18976_(new CompoundTag(), items, false));
    }

    public void load(CompoundTag tag) {
        NonNullList<ItemStack> items = NonNullList.m_122780_(this.m_6643_(), ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag.m_128469_(TAG_KEY), items);

        // Every slot is written, so slots absent from the tag end up empty.
        for (int slot = 0; slot < items.size(); slot++) {
            this.m_6836_(slot, items.get(slot));
        }
    }

    /** Crystal and socket slots only, for the block's client sync. */
    public void saveShown(CompoundTag tag) {
        // Only slots 0 to 5 are written.
        NonNullList<ItemStack> items = NonNullList.m_122780_(FIRST_LIST_SLOT, ItemStack.f_41583_);
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, this.m_8020_(slot));
        }

        tag.m_128365_(SHOWN_TAG_KEY, ContainerHelper.m_18976_(new CompoundTag(), items, false));
    }

    /** Counterpart to {@link #saveShown} — the list slots are left alone. */
    public void loadShown(CompoundTag tag) {
        NonNullList<ItemStack> items = NonNullList.m_122780_(FIRST_LIST_SLOT, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag.m_128469_(SHOWN_TAG_KEY), items);

        for (int slot = 0; slot < items.size(); slot++) {
            this.m_6836_(slot, items.get(slot));
        }
    }

    public static boolean isSavedIn(CompoundTag tag) {
        return tag.m_128441_(TAG_KEY);
    }

    /**
     * Tooltip view of a saved workspace: every non-empty slot, followed by the other contents.
     */
    public static InventoryRetainerTileEntity.ContentDisplayInfo tooltipWith(
        InventoryRetainerTileEntity.ContentDisplayInfo otherContents,
        CompoundTag tag
    ) {
        // The tag is loaded into a throwaway workspace so the slot layout is reused. The stored
        // stacks go first, then the other contents.
        CrystalWorkbenchWorkspace stored = new CrystalWorkbenchWorkspace();
        stored.load(tag);

        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < stored.m_6643_(); slot++) {
            if (!stored.m_8020_(slot).m_41619_()) {
                stacks.add(stored.m_8020_(slot));
            }
        }

        List<Component> lines = new ArrayList<>(
            InventoryRetainerTileEntity.ContentDisplayInfo.makeStacks(stacks, 0).display());
        lines.addAll(otherContents.display());

        return InventoryRetainerTileEntity.ContentDisplayInfo.make(lines, TOOLTIP_LINES);
    }
}
