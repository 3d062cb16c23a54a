/*
 * Builds the menu for a vault storage chest: the chest's slots come first and the player's
 * inventory follows, so menu indices below the kind's slot count are chest slots. On the server
 * the public constructor wraps a real tile entity; on the client, readFromOpenData builds one over
 * an empty preview inventory with a null chest, so code guarded by chest != null runs only on the
 * server. Button actions (deposit all, sort, slot filters, pipe toggle) check the chest kind's
 * traits first. Item-voiding storage kinds also take part in clicks and shift-clicks, destroying
 * surplus items instead of refusing them.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.VaultStorageChestTileEntity;
import selnenor.vault.block.storage.VaultStorageChestInventory;
import selnenor.vault.block.storage.VaultStorageChestKind;
import selnenor.vault.block.storage.VaultStorageChestSorting;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedSlotContainer;
import selnenor.vault.container.oversized.OverSizedTabSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.slot.spi.IGhostSlot;
import selnenor.vault.init.ModContainers;
import selnenor.vault.network.message.ClientboundStorageChestSlotFiltersMessage;
import selnenor.vault.util.InventoryUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class VaultStorageChestContainer extends OverSizedSlotContainer {
    @Nullable
    private final VaultStorageChestTileEntity chest;
    private final BlockPos chestPos;
    private final VaultStorageChestInventory storage;
    private final boolean viewerOwnsChest;
    private final Player viewer;
    private boolean pipesCanTakeOut;

    /**
     * Last slot-filter version sent to the client; starting at -1 makes the first broadcast send
     * the filters unless storage itself reports -1.
     */
    private int sentSlotFiltersVersion = -1;

    private final DepositAllPreview depositPreview = new DepositAllPreview();

    public VaultStorageChestContainer(int id, Inventory playerInventory, VaultStorageChestTileEntity chest,
            VaultStorageChestInventory storage) {
        // Chest slots are added before the chest is told it was opened; the matching stop call is
        // in the close handler at the end of the class.
        this(id, playerInventory, chest, chest.m_58899_(), storage, chest.isOwnedBy(playerInventory.f_35978_),
                chest.allowsPipesToTakeOut());
        chest.m_5856_(playerInventory.f_35978_);
    }

    private VaultStorageChestContainer(int id, Inventory playerInventory, @Nullable VaultStorageChestTileEntity chest,
            BlockPos chestPos, VaultStorageChestInventory storage, boolean viewerOwnsChest, boolean pipesCanTakeOut) {
        super(ModContainers.VAULT_STORAGE_CHEST_CONTAINER, id, playerInventory.f_35978_);
        this.chest = chest;
        this.chestPos = chestPos;
        this.storage = storage;
        this.viewerOwnsChest = viewerOwnsChest;
        this.viewer = playerInventory.f_35978_;
        this.pipesCanTakeOut = pipesCanTakeOut;

        addChestSlots();
        addPlayerInventorySlots(playerInventory);

        // Registers the preview's counters as menu data slots so the vanilla container sync
        // carries them to the client.
        this.depositPreview.addTo(this::m_38895_);
    }

    public static VaultStorageChestContainer readFromOpenData(int id, Inventory playerInventory, FriendlyByteBuf buf) {
        // The read order (position, kind, owner flag, pipe flag) must match the write order in
        // writeOpenData exactly, or the client misreads the buffer.
        BlockPos chestPos = buf.m_130135_();
        VaultStorageChestKind kind = buf.m_130066_(VaultStorageChestKind.class);
        boolean viewerOwnsChest = buf.readBoolean();
        boolean pipesCanTakeOut = buf.readBoolean();
        // The no-op callback gives the client copy an inventory that reacts to nothing; its
        // contents come from normal slot sync.
        VaultStorageChestInventory previewInventory = new VaultStorageChestInventory(kind, () -> {});
        return new VaultStorageChestContainer(id, playerInventory, null, chestPos, previewInventory, viewerOwnsChest,
                pipesCanTakeOut);
    }

    public static void writeOpenData(FriendlyByteBuf buf, VaultStorageChestTileEntity chest, boolean viewerOwnsChest) {
        buf.m_130064_(chest.m_58899_());
        buf.m_130068_(chest.getKind());
        buf.writeBoolean(viewerOwnsChest);
        buf.writeBoolean(chest.allowsPipesToTakeOut());
    }

    public static int getChestSlotsTop(VaultStorageChestKind kind) {
        // Searchable kinds leave four extra pixels above the grid, presumably for a search field.
        return kind.has(VaultStorageChestKind.Trait.SEARCHABLE) ? 22 : 18;
    }

    public static int getPlayerInventoryTop(VaultStorageChestKind kind) {
        // Grid top plus 18 pixels per row plus a 13-pixel gap; e.g. a searchable 6-row kind gives
        // 22 + 108 + 13 = 143.
        return getChestSlotsTop(kind) + kind.getRowCount() * 18 + 13;
    }

    private void addChestSlots() {
        int top = getChestSlotsTop(getKind());

        for (int row = 0; row < getKind().getRowCount(); row++) {
            for (int col = 0; col < 9; col++) {
                // Storage index runs row-major, so row 2, column 3 is 3 + 2 * 9 = 21, and it also
                // equals the menu slot index.
                m_38897_(new StorageChestSlot(storage, col + row * 9,
                        8 + col * 18, top + row * 18));
            }
        }
    }

    private void addPlayerInventorySlots(Inventory inventory) {
        int inventoryTop = getPlayerInventoryTop(getKind());

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory uses player inventory indices 9 to 35; row 1, column 2 maps to 2
                // + 9 + 9 = 20.
                m_38897_(new TabSlot(inventory, col + row * 9 + 9, 8 + col * 18, inventoryTop + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 sit 58 pixels below the inventory top, past the three 18-pixel
            // rows and a gap.
            m_38897_(new TabSlot(inventory, col, 8 + col * 18, inventoryTop + 58));
        }
    }

    public VaultStorageChestKind getKind() {
        return storage.getKind();
    }

    public BlockPos getChestPos() {
        return chestPos;
    }

    public boolean isFor(VaultStorageChestTileEntity chest) {
        return this.chest == chest;
    }

    public boolean doesViewerOwnChest() {
        return viewerOwnsChest;
    }

    public boolean doPipesTakeOut() {
        return pipesCanTakeOut;
    }

    public void setPipesCanTakeOut(Player requester, boolean allow) {
        if (!getKind().has(VaultStorageChestKind.Trait.LINKED_TO_PLAYER)) {
            return;
        }

        // With no tile entity (client copy) only the local flag changes; on the server only the
        // owner may change the chest's setting.
        if (this.chest != null) {
            if (!this.chest.isOwnedBy(requester)) {
                return;
            }

            this.chest.setPipesCanTakeOut(allow);
        }

        this.pipesCanTakeOut = allow;
    }

    public boolean hasSlotFilters() {
        return storage.hasSlotFilters();
    }

    public void toggleSlotFilters(ServerPlayer requester) {
        if (!getKind().has(VaultStorageChestKind.Trait.SLOT_FILTER)) {
            return;
        }

        // Acts as a toggle: existing filters are cleared, otherwise the current items are recorded
        // as filters, which fails with a hint when there is nothing to record.
        if (storage.hasSlotFilters()) {
            storage.clearSlotFilters();
        } else if (!storage.rememberItemsAsSlotFilters()) {
            requester.m_5661_(new TranslatableComponent(
                    "message.the_vault.storage_chest.slot_filter_needs_items").m_130940_(ChatFormatting.GRAY), true);
        }
    }

    public void depositAll(ServerPlayer requester) {
        // The validity check stops a request arriving after the player walked away or the chest
        // was removed.
        if (!getKind().has(VaultStorageChestKind.Trait.DEPOSIT_ALL) || !m_6875_(requester)) {
            return;
        }

        int transferred = 0;
        List<InventoryUtil.ItemAccess> bag = InventoryUtil.findAllItemsInBag(requester);

        for (InventoryUtil.ItemAccess access : bag) {
            ItemStack stack = access.getStack();
            if (!getKind().accepts(stack)) {
                continue;
            }

            ItemStack remainder = storage.insert(stack);
            // An unchanged count means nothing went in, so the bag stack is left untouched.
            if (remainder.m_41613_() == stack.m_41613_()) {
                continue;
            }

            // E.g. a 64-item stack with a remainder of 10 adds 54 and writes the 10 back into the
            // bag slot.
            transferred += stack.m_41613_() - remainder.m_41613_();
            access.setStack(remainder);
        }

        // Runs even when nothing moved, so the preview stays in step with the bag.
        depositPreview.recountSoon();

        if (transferred > 0) {
            playOrganiseSound(SoundEvents.f_12019_);
        } else {
            requester.m_5661_(new TextComponent("Nothing to deposit").m_130940_(ChatFormatting.GRAY), true);
        }
    }

    public void sort(ServerPlayer requester) {
        if (!getKind().has(VaultStorageChestKind.Trait.SORTABLE) || !m_6875_(requester)) {
            return;
        }

        boolean moved = storage.sort(VaultStorageChestSorting.orderFor(getKind()));
        if (moved) {
            playOrganiseSound(SoundEvents.f_184215_);
        }
    }

    private void playOrganiseSound(SoundEvent sound) {
        if (chest != null && chest.m_58904_() != null) {
            chest.m_58904_().m_5594_(null, chestPos, sound, SoundSource.BLOCKS, 0.5F, 1.0F);
        }
    }

    public void applySyncedSlotFilters(List<Item> filters) {
        storage.applySyncedSlotFilters(filters);
    }

    public DepositAllPreview getDepositPreview() {
        return depositPreview;
    }

    @Override
    public void m_38946_() {
        super.m_38946_();

        // Only the server can count the player's bag; the preview decides itself when the count is
        // due.
        if (this.viewer instanceof ServerPlayer sp
                && getKind().has(VaultStorageChestKind.Trait.DEPOSIT_ALL)) {
            depositPreview.recountWhenDue(() -> InventoryUtil.countInBag(sp, getKind()::accepts));
        }

        if (this.viewer instanceof ServerPlayer sp
                && getKind().has(VaultStorageChestKind.Trait.SLOT_FILTER)
                && storage.getSlotFiltersVersion() != sentSlotFiltersVersion) {
            sentSlotFiltersVersion = storage.getSlotFiltersVersion();
            // Resending only on a version change keeps the filter packet from going out every
            // tick.
            ClientboundStorageChestSlotFiltersMessage.send(sp, this.f_38840_, storage.getSlotFiltersForSync());
        }
    }

    @Override
    public void m_150399_(int slotIndex, int button, @Nonnull ClickType type, @Nonnull Player player) {
        // A pickup click on a chest slot that cannot hold more of a voided item destroys the
        // carried items instead of placing them.
        if (shouldEatCarriedStack(slotIndex, type)) {
            ItemStack carried = m_142621_();
            // Button 0 (left click) destroys the whole carried stack, any other button destroys
            // one item.
            carried.m_41774_(button == 0 ? carried.m_41613_() : 1);
            m_142503_(carried);
            playEatSound();
            return;
        }

        if (type == ClickType.SWAP) {
            // Swaps are handled here rather than by the parent, since chest slots can hold more
            // than one normal stack.
            swapWithHotbarOrOffhand(slotIndex, button, player);
        } else {
            super.m_150399_(slotIndex, button, type, player);
        }

        // Any click may change what is in the bag, so the deposit preview is refreshed afterwards.
        depositPreview.recountSoon();
    }

    private void swapWithHotbarOrOffhand(int slotIndex, int requestedSlotIndex, Player player) {
        // For a swap click the button carries the player inventory index; only hotbar slots and
        // index 40 (offhand) are accepted.
        if (slotIndex < 0 || slotIndex >= this.f_38839_.size() || !isHotbarOrOffhandIndex(requestedSlotIndex)) {
            return;
        }

        Slot wanted = this.f_38839_.get(slotIndex);
        Inventory inventory = player.m_150109_();
        ItemStack incoming = inventory.m_8020_(requestedSlotIndex);

        if (!wanted.m_6657_()) {
            // Insertion into an empty slot shrinks the incoming stack, so a fully used stack is
            // replaced with the empty stack.
            wanted.m_150659_(incoming);
            if (incoming.m_41619_()) {
                inventory.m_6836_(requestedSlotIndex, ItemStack.f_41583_);
            }
            return;
        }

        ItemStack outgoing = wanted.m_7993_();
        // At most one normal stack leaves the slot; e.g. 200 items with a limit of 64 move 64 and
        // leave 136 behind.
        int movable = Math.min(outgoing.m_41613_(), outgoing.m_41741_());
        int residueAfterOutgoing = outgoing.m_41613_() - movable;

        boolean wantedStackFitsIntoWanted = incoming.m_41619_()
                || fitsInSlotAfterTaking(wanted, outgoing, residueAfterOutgoing, incoming);

        // If the hotbar stack cannot share the slot with the residue, a chest slot may still
        // accept the swap when storage can take all of it elsewhere; this is only simulated here.
        boolean wantedStackFitsElsewhereInChest = !wantedStackFitsIntoWanted
                && slotIndex < getKind().getSlotCount()
                && storage.insert(incoming, true).m_41619_();

        if (!wantedStackFitsIntoWanted && !wantedStackFitsElsewhereInChest) {
            return;
        }

        // The swap is committed only after the checks above, so nothing is taken when the incoming
        // stack would have nowhere to go.
        ItemStack taken = wanted.m_150647_(movable, movable, player);
        if (taken.m_41619_()) {
            return;
        }

        if (wantedStackFitsElsewhereInChest) {
            storage.insert(incoming);
        } else {
            wanted.m_150659_(incoming);
        }

        // The taken items replace whatever was in the hotbar or offhand slot, which has already
        // been moved into the chest.
        inventory.m_6836_(requestedSlotIndex, taken);
    }

    private static boolean fitsInSlotAfterTaking(Slot target, ItemStack currentStack, int residueAfterOutgoing,
            ItemStack candidate) {
        // With residue left behind, the incoming stack must be the same item with the same tags to
        // share the slot.
        boolean sameResult = residueAfterOutgoing == 0
                || ItemStack.m_150942_(currentStack, candidate);
        if (!sameResult) {
            return false;
        }
        if (!target.m_5857_(candidate)) {
            return false;
        }
        int maxStackSize = target.m_5866_(candidate);
        // E.g. a slot limit of 256 with 136 left behind gives room for 120 incoming items.
        return maxStackSize - residueAfterOutgoing >= candidate.m_41613_();
    }

    private static boolean isHotbarOrOffhandIndex(int index) {
        return Inventory.m_36045_(index) || index == 40;
    }

    private boolean shouldEatCarriedStack(int slotIndex, ClickType type) {
        if (type != ClickType.PICKUP
                || slotIndex < 0
                || slotIndex >= getKind().getSlotCount()) {
            return false;
        }

        ItemStack carried = m_142621_();
        // All three must hold: storage voids extra of this item, the slot accepts it, and no free
        // room remains anywhere in storage.
        return storage.eatsMoreOf(carried)
                && storage.m_7013_(slotIndex, carried)
                && !storage.hasRoomFor(carried);
    }

    @Nonnull
    @Override
    public ItemStack m_7648_(@Nonnull Player player, int pIndex) {
        Slot clicked = this.f_38839_.get(pIndex);
        if (!clicked.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack clickedStack = clicked.m_7993_();
        ItemStack original = clickedStack.m_41777_();
        int chestSlots = getKind().getSlotCount();

        // Chest slots move to the player's inventory and player slots move into the chest, split
        // at the chest slot count.
        if (pIndex < chestSlots) {
            if (!moveOverSizedItemStackTo(clickedStack, clicked, chestSlots, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            boolean eatsLeftovers = storage.eatsMoreOf(clickedStack);
            boolean movedNaturally = moveOverSizedItemStackTo(clickedStack, clicked, 0, chestSlots, false);
            // Whatever did not fit is destroyed for items this storage voids, and that counts as a
            // successful move.
            if (!clickedStack.m_41619_() && eatsLeftovers) {
                clickedStack.m_41764_(0);
                playEatSound();
                movedNaturally = true;
            }
            if (!movedNaturally) {
                return ItemStack.f_41583_;
            }
        }

        // An emptied source slot is cleared; otherwise it is only marked changed, because the
        // stack was shrunk in place.
        if (clickedStack.m_41619_()) {
            clicked.m_5852_(ItemStack.f_41583_);
        } else {
            clicked.m_6654_();
        }

        // Returning empty when nothing moved tells the caller there is nothing more to
        // shift-click.
        if (clickedStack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }

        clicked.m_142406_(player, clickedStack);
        return original;
    }

    private void playEatSound() {
        if (this.chest != null && this.chest.m_58904_() != null) {
            // Pitch varies randomly between 0.8 and 1.0.
            this.chest.m_58904_().m_5594_(null, chestPos, SoundEvents.f_11912_, SoundSource.BLOCKS, 0.6F,
                    0.8F + this.chest.m_58904_().f_46441_.nextFloat() * 0.2F);
        }
    }

    @Override
    public boolean m_6875_(@Nonnull Player player) {
        // The client copy is always valid; on the server the chest must still exist and pass the
        // shared tile distance test.
        return this.chest == null || (!this.chest.m_58901_()
                && OverSizedInventory.stillValidTile().test(this.chest, player));
    }

    @Override
    public void m_6877_(@Nonnull Player player) {
        super.m_6877_(player);

        if (this.chest != null) {
            // Pairs with the open call in the public constructor; skipped on the client, which
            // never opened the chest.
            this.chest.m_5785_(player);
        }
    }

    private static class StorageChestSlot extends OverSizedTabSlot implements IGhostSlot {
        private final VaultStorageChestInventory storage;

        private StorageChestSlot(VaultStorageChestInventory storage, int slotIndex, int x, int y) {
            super(storage, slotIndex, x, y);
            this.storage = storage;
        }

        @Nullable
        @Override
        public ItemStack getGhostItemStack() {
            Item filter = storage.getSlotFilter(getSlotIndex());
            // A filter is drawn as a ghost item only while the slot is empty, so real contents
            // always hide it.
            return filter == null || m_6657_() ? null : new ItemStack(filter);
        }
    }
}
