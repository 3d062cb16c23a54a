/*
 * Server-driven menu for a crystal workbench: 36 player inventory slots, a crystal slot, five
 * socket slots, 100 hidden list slots that only carry list contents to the client, and two result
 * slots. On the server, any workspace change flags the preview as dirty. The next tick recomputes
 * an outcome with CrystalWorkbenchPreview, puts its result in the modify-result slot and sends its
 * report, which the client stores along with a version counter. Taking the modify result consumes
 * what the cached report says applied, while the craft-result slot defers to
 * CrystalWorkbenchCraft. Material stock is recounted every ten ticks and sent only when it
 * changes, and the current tab decides whether the crystal and socket slots are active.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.CrystalWorkbenchWorkspace;
import selnenor.vault.container.crystal.CrystalWorkbenchCraft;
import selnenor.vault.container.crystal.CrystalWorkbenchPreview;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSlotIcons;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.AugmentItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.network.message.ClientboundCrystalWorkbenchReportMessage;
import selnenor.vault.network.message.ClientboundCurrencyStockMessage;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CrystalWorkbenchContainer extends AbstractElementContainer implements CurrencyStockMenu, StashStationMenu {

    /**
     * Top-left of the three main inventory rows. Slots step 18 pixels, so the last main-row slot
     * sits at (152, 194), and the hotbar row below it is at y 216.
     */
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 158;
    public static final int HOTBAR_Y = 216;

    /** Where the crystal being modified sits. */
    public static final int CRYSTAL_X = 33;
    public static final int CRYSTAL_Y = 47;

    public static final int INVENTORY_SLOT_COUNT = 36;
    /**
     * Menu slot indices mirror the order in which the constructor adds slots: inventory 0–35,
     * crystal 36, the five sockets 37–41, list rows 42–141, modify result 142 and craft result
     * 143. Reordering the slot additions breaks these constants and every getter and quick-move
     * branch that uses them.
     */
    public static final int CRYSTAL_SLOT_INDEX = INVENTORY_SLOT_COUNT;
    public static final int FIRST_SOCKET_SLOT_INDEX = INVENTORY_SLOT_COUNT + 1;
    public static final int FIRST_LIST_SLOT_INDEX = FIRST_SOCKET_SLOT_INDEX + CrystalWorkbenchWorkspace.Socket.values().length;
    public static final int MODIFY_RESULT_SLOT_INDEX = FIRST_LIST_SLOT_INDEX + 100;
    public static final int CRAFT_RESULT_SLOT_INDEX = MODIFY_RESULT_SLOT_INDEX + 1;

    /**
     * One screen x, y pair per socket, read while the socket slots are built.
     */
    public static final Map<CrystalWorkbenchWorkspace.Socket, int[]> SOCKET_POSITIONS = socketPositions();

    /**
     * End of the three main inventory rows among the menu slots (0–26); the hotbar
     * follows them (27–35).
     */
    private static final int MAIN_INVENTORY_ROWS_END = 27;

    /** Ticks between stock recounts. */
    private static final int STOCK_REFRESH_TICKS = 10;

    /** The vanilla reach check, squared — 8 blocks. */
    private static final double MAX_USE_DISTANCE_SQUARED = 64.0;

    private static final float APPLY_SOUND_VOLUME = 0.4f;

    private final BlockPos pos;
    private final CrystalWorkbenchWorkspace workspace;
    private final boolean migrated;
    private final CrystalWorkbenchTab startTab;

    /**
     * Holds the previewed result of the current bench, filled from the cached outcome in
     * refreshPreview.
     */
    private final ResultContainer modifyResult = new ResultContainer();
    private final ResultContainer craftResult = new ResultContainer();
    /**
     * Holds only the crystal and socket slots, so tab switches toggle those and leave the
     * inventory, list and result slots as they are.
     */
    private final List<TabSlot> modifyTabSlots = new ArrayList<>();
    private final CrystalWorkbenchCraft craft;

    /**
     * Current tab, starting as startTab and changed only through showTab.
     */
    private CrystalWorkbenchTab tab;

    /** The server's cache of what the bench currently holds; NONE until the first preview. */
    private CrystalWorkbenchPreview.Outcome outcome = CrystalWorkbenchPreview.Outcome.NONE;

    /** The client's view of the same, updated by report messages. */
    private CrystalWorkbenchPreview.Report clientReport = CrystalWorkbenchPreview.Report.NONE;

    /**
     * Starts true so the first server tick computes a preview. The workspace listener and each
     * apply set it again, and canTakeModifyResult refuses the result on the server while it is
     * set.
     */
    private boolean previewDirty = true;

    /**
     * On the server, the counts last sent; on the client, the counts last received. It starts
     * empty, so a first recount that finds nothing sends nothing.
     */
    private Map<String, Integer> stock = Map.of();

    /** Materials counted for the stock readout; computed on first use. */
    @Nullable
    private List<ItemStack> stockInputs;

    /**
     * Starts at zero, so the first server tick decrements it below zero and recounts at once.
     */
    private int ticksUntilStockRefresh;

    /** Bumped whenever the client applies a report. */
    private int reportVersion;

    public CrystalWorkbenchContainer(int windowId, Inventory inventory, BlockPos pos,
                                     CrystalWorkbenchWorkspace workspace, CrystalWorkbenchTab startTab, boolean migrated) {
        super(ModContainers.CRYSTAL_MODIFICATION_STATION_CONTAINER, windowId, inventory.f_35978_);
        this.pos = pos;
        this.workspace = workspace;
        this.migrated = migrated;
        this.startTab = startTab;
        this.tab = startTab;
        this.craft = new CrystalWorkbenchCraft(this, craftResult);

        // Main rows: menu slots 0–26 map to inventory indices 9–35. For example, row 1, column 2
        // is inventory index 20, drawn at (44, 176).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new TabSlot(inventory, col + row * 9 + 9, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
            }
        }
        // Hotbar: menu slots 27–35 map to inventory indices 0–8 at y 216.
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new TabSlot(inventory, col, INVENTORY_X + col * 18, HOTBAR_Y));
        }

        // Added straight after the inventory so the crystal lands at index 36 and the sockets
        // follow it.
        this.addModifySlots();

        // The list slots only sync the list rows: they are never active, accept no items
        // and cannot be taken from.
        for (int row = 0; row < 100; row++) {
            // Row r is backed by workspace index FIRST_LIST_SLOT + r, filling menu indices 42–141.
            TabSlot listSlot = new TabSlot(workspace, CrystalWorkbenchWorkspace.FIRST_LIST_SLOT + row, 0, 0) {
                @Override
                public boolean m_5857_(@Nonnull ItemStack stack) {
                    return false;
                }

                @Override
                public boolean m_8010_(@Nonnull Player player) {
                    return false;
                }
            };
            listSlot.setActive(false);
            this.m_38897_(listSlot);
        }

        // The modify result accepts nothing and can be taken only while canTakeModifyResult allows
        // it.
        TabSlot modifyResultSlot = new TabSlot(modifyResult, 0, 0, 0) {
            @Override
            public boolean m_5857_(@Nonnull ItemStack stack) {
                return false;
            }

            @Override
            public boolean m_8010_(@Nonnull Player taker) {
                return CrystalWorkbenchContainer.this.canTakeModifyResult(taker);
            }

            @Override
            public void m_142406_(@Nonnull Player taker, @Nonnull ItemStack taken) {
                // Inputs are consumed against the cached report before the inherited take handling
                // runs.
                CrystalWorkbenchContainer.this.useWhatWentOn(taker);
                super.m_142406_(taker, taken);
            }
        };
        // Stays inactive, since showTab only toggles the slots in modifyTabSlots.
        modifyResultSlot.setActive(false);
        this.m_38897_(modifyResultSlot);

        // Take permission, charging and post-take work are all delegated to CrystalWorkbenchCraft.
        TabSlot craftResultSlot = new TabSlot(craftResult, 0, 0, 0) {
            @Override
            public boolean m_5857_(@Nonnull ItemStack stack) {
                return false;
            }

            @Override
            public boolean m_8010_(@Nonnull Player taker) {
                return CrystalWorkbenchContainer.this.craft.canTake(taker);
            }

            @Override
            public void m_142406_(@Nonnull Player taker, @Nonnull ItemStack taken) {
                // If the charge fails, nothing is handed over.
                if (!CrystalWorkbenchContainer.this.craft.charge(taker)) {
                    // Zeroing the taken stack and returning early skips both afterTaken and the
                    // inherited take handling.
                    taken.m_41764_(0);
                    return;
                }
                CrystalWorkbenchContainer.this.craft.afterTaken(taker);
                super.m_142406_(taker, taken);
            }
        };
        craftResultSlot.setActive(false);
        this.m_38897_(craftResultSlot);

        // Only the server workspace gets the listener, so previews are flagged and recomputed on
        // the server alone; the client copy built in fromNetwork is never listened to.
        if (!player.f_19853_.m_5776_()) {
            this.workspace.m_19164_(this.workspaceListener);
        }
        // Sets slot activity for the starting tab before the menu is used.
        this.showTab(startTab);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor registers it, even though it is declared below. It only flags the preview; the
     * recompute waits for the next tick.
     */
    private final ContainerListener workspaceListener = container -> this.previewDirty = true;

    private void addModifySlots() {
        // Workspace index 0 is the crystal, which useWhatWentOn clears after every apply.
        TabSlot crystalSlot = new TabSlot(this.workspace, 0, CRYSTAL_X, CRYSTAL_Y) {
            @Override
            public boolean m_5857_(@Nonnull ItemStack stack) {
                return isModifiableCrystal(stack);
            }

            @Override
            public int m_6641_() {
                // Holds one crystal at a time.
                return 1;
            }
        };
        crystalSlot.setBackground(InventoryMenu.f_39692_, ModSlotIcons.CRYSTAL_NO_ITEM);
        this.m_38897_(crystalSlot);
        this.modifyTabSlots.add(crystalSlot);

        // Sockets are added in enum order, which lets getSocketSlot and quickMoveIntoBench find a
        // socket at FIRST_SOCKET_SLOT_INDEX plus its ordinal.
        for (CrystalWorkbenchWorkspace.Socket socket : CrystalWorkbenchWorkspace.Socket.values()) {
            int[] position = SOCKET_POSITIONS.get(socket);
            TabSlot socketSlot = new TabSlot(this.workspace, socket.slot(), position[0], position[1]) {
                @Override
                public boolean m_5857_(@Nonnull ItemStack stack) {
                    return socket.accepts(stack);
                }

                @Override
                public int m_5866_(@Nonnull ItemStack stack) {
                    // A socket holds up to a full stack.
                    return stack.m_41741_();
                }

                @Override
                @Nonnull
                public ItemStack m_150656_(@Nonnull ItemStack stack, int amount) {
                    // Augments are normalized before they are placed.
                    AugmentItem.normalize(stack);
                    return super.m_150656_(stack, amount);
                }
            };
            socketSlot.setBackground(InventoryMenu.f_39692_, socketIcon(socket));
            this.m_38897_(socketSlot);
            this.modifyTabSlots.add(socketSlot);
        }
    }

    private static ResourceLocation socketIcon(CrystalWorkbenchWorkspace.Socket socket) {
        // The switch has no default, so a new socket constant stops this from compiling until it
        // is given an icon.
        return switch (socket) {
            case SEAL -> ModSlotIcons.SEAL_NO_ITEM;
            case AUGMENT -> ModSlotIcons.AUGMENT_NO_ITEM;
            case OBJECTIVE_MODIFIER -> ModSlotIcons.OBJECTIVE_MODIFIER_NO_ITEM;
            case CAPSTONE -> ModSlotIcons.CAPSTONE_NO_ITEM;
            case SIGIL -> ModSlotIcons.SIGIL_NO_ITEM;
        };
    }

    private static Map<CrystalWorkbenchWorkspace.Socket, int[]> socketPositions() {
        Map<CrystalWorkbenchWorkspace.Socket, int[]> map = new EnumMap<>(CrystalWorkbenchWorkspace.Socket.class);
        map.put(CrystalWorkbenchWorkspace.Socket.SEAL, new int[] { 33, 19 });
        map.put(CrystalWorkbenchWorkspace.Socket.AUGMENT, new int[] { 58, 33 });
        map.put(CrystalWorkbenchWorkspace.Socket.OBJECTIVE_MODIFIER, new int[] { 58, 61 });
        map.put(CrystalWorkbenchWorkspace.Socket.CAPSTONE, new int[] { 33, 75 });
        map.put(CrystalWorkbenchWorkspace.Socket.SIGIL, new int[] { 8, 61 });
        return map;
    }

    /** A crystal can be modified unless its properties mark it unmodifiable. */
    public static boolean isModifiableCrystal(ItemStack stack) {
        // Unmodifiable crystals fail here, so both the crystal slot and quickMoveIntoBench refuse
        // them.
        return CrystalWorkbenchWorkspace.isCrystal(stack)
                && !CrystalData.read(stack).getProperties().isUnmodifiable();
    }

    public static CrystalWorkbenchContainer fromNetwork(int windowId, Inventory inventory, FriendlyByteBuf buffer) {
        // Fields are read in a fixed order: position, start tab, migrated flag. The server's
        // opening write must use the same order.
        BlockPos pos = buffer.m_130135_();
        CrystalWorkbenchTab startTab = buffer.m_130066_(CrystalWorkbenchTab.class);
        boolean migrated = buffer.readBoolean();
        // Client-side copy; the workspace contents arrive through normal container slot syncing.
        CrystalWorkbenchWorkspace workspace = new CrystalWorkbenchWorkspace();
        return new CrystalWorkbenchContainer(windowId, inventory, pos, workspace, startTab, migrated);
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public boolean wasMigrated() {
        return this.migrated;
    }

    public CrystalWorkbenchTab getStartTab() {
        return this.startTab;
    }

    public CrystalWorkbenchTab getTab() {
        return this.tab;
    }

    public CrystalWorkbenchWorkspace getWorkspace() {
        return this.workspace;
    }

    public CrystalWorkbenchCraft getCraft() {
        return this.craft;
    }

    public void showTab(CrystalWorkbenchTab tab) {
        this.tab = tab;
        // Every other tab disables the crystal and socket slots; m_7648_ also checks the tab
        // before routing inventory items into the bench.
        boolean modify = tab == CrystalWorkbenchTab.MODIFY_CRYSTAL;
        this.modifyTabSlots.forEach(slot -> slot.setActive(modify));
    }

    public Slot getCrystalSlot() {
        return this.f_38839_.get(CRYSTAL_SLOT_INDEX);
    }

    public Slot getSocketSlot(CrystalWorkbenchWorkspace.Socket socket) {
        // Relies on sockets being added in ordinal order, so ordinal 0 is index 37.
        return this.f_38839_.get(FIRST_SOCKET_SLOT_INDEX + socket.ordinal());
    }

    public Slot getModifyResultSlot() {
        return this.f_38839_.get(MODIFY_RESULT_SLOT_INDEX);
    }

    public Slot getCraftResultSlot() {
        return this.f_38839_.get(CRAFT_RESULT_SLOT_INDEX);
    }

    public ItemStack getCrystal() {
        return this.workspace.crystal();
    }

    public ItemStack getSocketItem(CrystalWorkbenchWorkspace.Socket socket) {
        return this.workspace.socket(socket);
    }

    public List<ItemStack> getListRows() {
        return this.workspace.listRows();
    }

    public ItemStack getModifyResult() {
        return this.modifyResult.m_8020_(0);
    }

    // ---- Report (server-computed, client-rendered) ----

    public CrystalWorkbenchPreview.Report getReport() {
        return this.clientReport;
    }

    public int getReportVersion() {
        return this.reportVersion;
    }

    /**
     * The version increments on every report, including one equal to the last, so a reader
     * comparing versions sees each arrival.
     */
    public void receiveReport(CrystalWorkbenchPreview.Report report) {
        this.clientReport = report;
        this.reportVersion++;
    }

    @Override
    public void receiveStock(Map<String, Integer> stock) {
        this.stock = stock;
    }

    @Override
    public Map<String, Integer> getStock() {
        return this.stock;
    }

    // ---- Server-side state ----

    @Override
    public void m_38946_() {
        // Runs only for a server player: a flagged preview is recomputed, then the craft refreshes
        // if it is due.
        if (this.player instanceof ServerPlayer serverPlayer) {
            if (this.previewDirty) {
                refreshPreview(serverPlayer);
            }
            this.craft.refreshIfDue(serverPlayer);
        }
        // Preview work comes before the inherited call, so new result-slot contents are part of
        // this tick's sync.
        super.m_38946_();
        // The countdown only moves for a server player. Starting at zero, it recounts on the first
        // tick and then every tenth tick.
        if (this.player instanceof ServerPlayer serverPlayer && --this.ticksUntilStockRefresh <= 0) {
            refreshStock(serverPlayer);
        }
    }

    /** Recompute the outcome for the current bench, refresh the result slot, and tell the client. */
    private void refreshPreview(ServerPlayer player) {
        // Cleared before recomputing; any later workspace change sets it again and causes another
        // recompute on the next tick.
        this.previewDirty = false;
        this.outcome = CrystalWorkbenchPreview.compute(player, this.workspace);
        this.modifyResult.m_6836_(0, this.outcome.result());
        // The report is tagged with this menu's container id.
        ModNetwork.sendTo(new ClientboundCrystalWorkbenchReportMessage(this.f_38840_, this.outcome.report()), player);
    }

    /** Recount the materials the player carries and push the stock only when it changed. */
    public void refreshStock(ServerPlayer player) {
        // Reset first, so a direct call also pushes the next scheduled recount back by ten ticks.
        this.ticksUntilStockRefresh = STOCK_REFRESH_TICKS;
        List<InventoryUtil.ItemAccess> carried = InventoryUtil.findAllItems(player);
        // The material list is built once per menu and reused by every recount.
        if (this.stockInputs == null) {
            this.stockInputs = CrystalWorkbenchCraft.everyMaterial();
        }
        Map<String, Integer> fresh = CurrencyStockMenu.countStock(player, carried, this.stockInputs);
        // The bronze value goes into the same map, so a change in it alone is enough to resend.
        CurrencyStockMenu.putBronzeValue(fresh, carried);
        if (fresh.equals(this.stock)) {
            return;
        }
        this.stock = fresh;
        ModNetwork.sendTo(new ClientboundCurrencyStockMessage(this.f_38840_, fresh), player);
    }

    private boolean canTakeModifyResult(Player player) {
        // An empty result can never be taken.
        if (this.modifyResult.m_8020_(0).m_41619_()) {
            return false;
        }
        // On the server, never apply from a stale preview.
        return !(player instanceof ServerPlayer) || !this.previewDirty;
    }

    /** Consume the crystal, every socket piece that applied, and only the list items that took effect. */
    private void useWhatWentOn(Player player) {
        // Only the server consumes inputs; on the client this does nothing.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Reads the cached report, which canTakeModifyResult has already checked is not stale on
        // the server.
        CrystalWorkbenchPreview.Report report = this.outcome.report();

        for (CrystalWorkbenchWorkspace.Socket socket : CrystalWorkbenchWorkspace.Socket.values()) {
            // A socket whose piece applied loses exactly one item, even if it holds a full stack.
            if (report.socket(socket).applies()) {
                this.workspace.m_7407_(socket.slot(), 1);
            }
        }

        List<ItemStack> rows = this.workspace.listRows();
        for (int i = 0; i < rows.size(); i++) {
            // Consumption per row is clamped to what the row holds: a row of 3 with 5 applied
            // shrinks by 3.
            int applied = report.row(i, rows.get(i).m_41613_(), 0).applied();
            ItemStack row = rows.get(i);
            row.m_41774_(Math.min(applied, row.m_41613_()));
        }
        // The crystal is consumed every time, whatever the report says.
        this.workspace.m_6836_(0, ItemStack.f_41583_);
        // Compaction waits until every row has been shrunk, so row i in the loop still matches row
        // i in the report.
        this.workspace.compactList();

        for (ItemStack extra : this.outcome.extras()) {
            // Each extra is copied, so handing it out leaves the cached outcome's stacks
            // untouched; a non-empty remainder after the first call takes the second path.
            ItemStack give = extra.m_41777_();
            if (!serverPlayer.m_150109_().m_36054_(give) && !give.m_41619_()) {
                serverPlayer.m_36176_(give, false);
            }
        }
        // Clearing the outcome and flagging the preview makes the next tick compute afresh, and it
        // blocks a second server-side take from the old result in the meantime.
        this.outcome = CrystalWorkbenchPreview.Outcome.NONE;
        this.previewDirty = true;

        // The pitch varies randomly between 0.9 and 1.0.
        serverPlayer.f_19853_.m_5594_(
                null, this.pos, ModSounds.ARTISAN_SMITHING, SoundSource.BLOCKS,
                APPLY_SOUND_VOLUME, 0.9f + serverPlayer.f_19853_.f_46441_.nextFloat() * 0.1f
        );
    }

    // ---- Cursor interactions ----

    /** Left-click on a list row with an empty cursor: take up to a stack of the row. */
    public void pickUpFromList(int listRow) {
        // Does nothing when the cursor is loaded or the row index is out of range.
        if (!this.m_142621_().m_41619_() || !CrystalWorkbenchWorkspace.isListRow(listRow)) {
            return;
        }
        ItemStack row = this.workspace.m_8020_(CrystalWorkbenchWorkspace.FIRST_LIST_SLOT + listRow);
        if (row.m_41619_()) {
            return;
        }
        // Takes at most one full stack: a row holding 100 of an item that stacks to 64 asks for
        // 64.
        this.m_142503_(this.workspace.takeFromList(listRow, Math.min(row.m_41613_(), row.m_41741_())));
    }

    /** With an empty cursor, move one item or the whole row from the list into the player inventory. */
    public void takeOutOfList(int listRow, boolean whole) {
        if (!this.m_142621_().m_41619_() || !CrystalWorkbenchWorkspace.isListRow(listRow)) {
            return;
        }
        ItemStack row = this.workspace.m_8020_(CrystalWorkbenchWorkspace.FIRST_LIST_SLOT + listRow);
        if (row.m_41619_()) {
            return;
        }
        // Works on a copy sized to one item or to the whole row.
        ItemStack moving = row.m_41777_();
        moving.m_41764_(whole ? row.m_41613_() : 1);
        int wanted = moving.m_41613_();
        this.m_38903_(moving, 0, INVENTORY_SLOT_COUNT, true);
        // Whatever the merge could not place stays on the copy. With 10 wanted and room for 7, 3
        // remain, so moved is 7 and only 7 leave the list.
        int moved = wanted - moving.m_41613_();
        if (moved > 0) {
            this.workspace.takeFromList(listRow, moved);
        }
    }

    /** Right-click with a loaded cursor: drop what fits of it onto the list. */
    public void dropCarriedIntoList() {
        ItemStack carried = this.m_142621_();
        // Does nothing when the list has no room for this item.
        if (carried.m_41619_() || this.workspace.roomInList(carried) <= 0) {
            return;
        }
        this.workspace.putInList(carried, carried.m_41613_());
        // The cursor is set again afterwards, to empty once carried is used up.
        this.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
    }

    /** Shift-right-click with a loaded cursor: put it through the bench slots, wherever it fits. */
    public void putCarriedIntoBench() {
        ItemStack carried = this.m_142621_();
        if (carried.m_41619_()) {
            return;
        }
        // Switches to the modify tab first so the bench slots are active before the move.
        this.showTab(CrystalWorkbenchTab.MODIFY_CRYSTAL);
        this.quickMoveIntoBench(carried);
        this.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
    }

    /** Drag-reorder of the list. */
    public void moveListRow(int from, int to) {
        this.workspace.moveListRow(from, to);
    }

    // ---- Slot movement ----

    @Override
    @Nonnull
    public ItemStack m_7648_(@Nonnull Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        // Both result slots have their own handling, and both return an empty stack.
        if (index == MODIFY_RESULT_SLOT_INDEX) {
            this.quickMoveModifyResult(player, slot);
            return ItemStack.f_41583_;
        }
        if (index == CRAFT_RESULT_SLOT_INDEX) {
            this.craft.quickMoveOut(player, slot);
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack returned = stack.m_41777_();
        boolean moved;
        // Bench indices (36 and up) go back to the player, filling from the last slot downward,
        // which starts with the hotbar.
        if (index >= INVENTORY_SLOT_COUNT) {
            // From the bench: back to the player, hotbar first.
            moved = this.m_38903_(stack, 0, INVENTORY_SLOT_COUNT, true);
        } else if (this.tab == CrystalWorkbenchTab.MODIFY_CRYSTAL && this.quickMoveIntoBench(stack)) {
            moved = true;
        } else if (index < MAIN_INVENTORY_ROWS_END) {
            // Main rows go to the hotbar.
            moved = this.m_38903_(stack, MAIN_INVENTORY_ROWS_END, INVENTORY_SLOT_COUNT, false);
        } else {
            // Hotbar slots go to the main rows, 0–26.
            moved = this.m_38903_(stack, 0, MAIN_INVENTORY_ROWS_END, false);
        }

        // If nothing moved, an empty stack is returned.
        if (!moved) {
            return ItemStack.f_41583_;
        }
        // An emptied source is cleared; a partly moved one is only marked as changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // Returns the stack as it was before the move.
        return returned;
    }

    /** Route a stack to the bench slot it belongs in, when there is one. */
    private boolean quickMoveIntoBench(ItemStack stack) {
        // Normalizing first means socket.accepts sees the same form that the socket slot stores.
        AugmentItem.normalize(stack);
        // Crystals are tried only against the crystal slot, before any socket.
        if (isModifiableCrystal(stack)) {
            return this.m_38903_(stack, CRYSTAL_SLOT_INDEX, CRYSTAL_SLOT_INDEX + 1, false);
        }
        for (CrystalWorkbenchWorkspace.Socket socket : CrystalWorkbenchWorkspace.Socket.values()) {
            // Only the first socket that accepts the stack is tried. If that slot is full, this
            // returns false without trying other sockets or the list.
            if (socket.accepts(stack)) {
                int slotIndex = FIRST_SOCKET_SLOT_INDEX + socket.ordinal();
                return this.m_38903_(stack, slotIndex, slotIndex + 1, false);
            }
        }
        if (CrystalWorkbenchWorkspace.isListItem(stack)) {
            // List items count as moved when putInList reports that any were accepted.
            return this.workspace.putInList(stack, stack.m_41613_()) > 0;
        }
        return false;
    }

    private void quickMoveModifyResult(Player player, Slot resultSlot) {
        ItemStack result = resultSlot.m_7993_();
        // Refused when the slot cannot be taken or the inventory has no room for even one item.
        if (!resultSlot.m_8010_(player) || InventoryUtil.roomFor(player.m_150109_(), result) < 1) {
            return;
        }
        ItemStack moving = result.m_41777_();
        // The slot is emptied first, and the merge works on a copy.
        resultSlot.m_5852_(ItemStack.f_41583_);
        this.m_38903_(moving, 0, INVENTORY_SLOT_COUNT, true);
        // Consumes the inputs just as a direct take does through the slot's take handler.
        useWhatWentOn(player);
    }

    /** Moves a stack into the player inventory, hotbar first. */
    public boolean moveIntoInventory(ItemStack stack) {
        return this.m_38903_(stack, 0, INVENTORY_SLOT_COUNT, true);
    }

    @Override
    public boolean m_5882_(@Nonnull ItemStack stack, @Nonnull Slot slot) {
        // Any slot backed by the workspace or by either result container is excluded; other slots
        // defer to the inherited rule.
        if (slot.f_40218_ == this.workspace
                || slot.f_40218_ == this.modifyResult
                || slot.f_40218_ == this.craftResult) {
            return false;
        }
        return super.m_5882_(stack, slot);
    }

    @Override
    public void m_6877_(@Nonnull Player player) {
        super.m_6877_(player);
        // Server only: the listener the constructor registered is detached, then the workspace is
        // flagged as changed.
        if (!player.f_19853_.m_5776_()) {
            this.workspace.m_19181_(this.workspaceListener);
            this.workspace.m_6596_();
        }
    }

    @Override
    public boolean m_6875_(@Nonnull Player player) {
        // The server also closes the menu when the block entity at pos is gone or holds a
        // different workspace.
        if (!player.f_19853_.m_5776_() && !this.isStationStillHere(player)) {
            return false;
        }
        // Distance is measured to the block centre, and exactly 8 blocks away (64 squared) still
        // passes.
        return player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) <= MAX_USE_DISTANCE_SQUARED;
    }

    private boolean isStationStillHere(Player player) {
        // An identity check, so a replaced block entity fails even if its workspace holds equal
        // contents.
        return player.f_19853_.m_7702_(this.pos) instanceof CrystalWorkbenchWorkspace.Holder holder
                && holder.getCrystalWorkbenchWorkspace() == this.workspace;
    }

    @Override
    public String getStashStationKey() {
        // The station key comes from the player's level and this bench's position.
        return StashStationMenu.stationKeyAt(this.player.f_19853_, this.pos);
    }
}
