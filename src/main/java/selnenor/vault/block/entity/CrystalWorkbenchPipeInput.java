/*
 * Adapts a CrystalWorkbenchWorkspace to Forge's IItemHandler so that automated insertion reaches
 * the workspace. insertItem sends the crystal index to insertCrystal, socket indices to
 * insertIntoSocket and the list index to roomInList and putInList; any other index gets the stack
 * back unchanged. Every path leaves the caller's stack untouched, returns the part that did not
 * move, and writes to the workspace only when simulate is false.
 */
package selnenor.vault.block.entity;

import selnenor.vault.item.AugmentItem;
import selnenor.vault.item.crystal.CrystalData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * Insertion-only item handler view of a Crystal Workbench for pipes:
 *
 * <pre>
 *   0: the crystal, modifiable crystals only, max-stack 1;
 *   1: the list, limited by the room the workspace reports;
 *   2+: the augment sockets, each keeping its own filter.
 * </pre>
 *
 * Extraction is always refused.
 */
public final class CrystalWorkbenchPipeInput implements IItemHandler {
    private static final int CRYSTAL_SLOT = 0;
    private static final int LIST_SLOT = 1;
    private static final int FIRST_SOCKET_SLOT = 2;
    /**
     * Grows with the Socket enum: N sockets give 2 + N slots, numbered 0 to N + 1.
     */
    private static final int SLOTS = FIRST_SOCKET_SLOT + CrystalWorkbenchWorkspace.Socket.values().length;
    private static final int SOCKET_LIMIT = 64;

    private final CrystalWorkbenchWorkspace workspace;

    public CrystalWorkbenchPipeInput(CrystalWorkbenchWorkspace workspace) {
        this.workspace = workspace;
    }

    /** The workbench's own class filter: a modifiable crystal only. */
    public static boolean isModifiableCrystal(ItemStack stack) {
        return CrystalWorkbenchWorkspace.isCrystal(stack)
            && !CrystalData.read(stack).getProperties().isUnmodifiable();
    }

    @Override
    public int getSlots() {
        return SLOTS;
    }

    @Override
    public @Nonnull ItemStack getStackInSlot(int slot) {
        if (slot == CRYSTAL_SLOT) {
            return this.workspace.crystal();
        }
        CrystalWorkbenchWorkspace.Socket socket = socketAt(slot);

        // The list slot and out-of-range indices report f_41583_, so list contents are not shown
        // through this view.
        return socket == null ? ItemStack.f_41583_ : this.workspace.socket(socket);
    }

    private static @Nullable CrystalWorkbenchWorkspace.Socket socketAt(int slot) {
        int index = slot - FIRST_SOCKET_SLOT;
        CrystalWorkbenchWorkspace.Socket[] sockets = CrystalWorkbenchWorkspace.Socket.values();

        // Slot 2 maps to the first socket in enum order; indices below 2 or past the last socket
        // map to null.
        return index >= 0 && index < sockets.length ? sockets[index] : null;
    }

    @Override
    public @Nonnull ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) {
            return stack;
        }

        if (slot == CRYSTAL_SLOT) {
            return insertCrystal(stack, simulate);
        }
        CrystalWorkbenchWorkspace.Socket socket = socketAt(slot);

        if (socket != null) {
            return insertIntoSocket(socket, stack, simulate);
        }
        // Negative indices and indices past the sockets are refused whole.
        if (slot != LIST_SLOT) {
            return stack;
        }
        int room = this.workspace.roomInList(stack);

        if (room <= 0) {
            return stack;
        }
        // On the real path the copy and room go to putInList and that same copy is returned as the
        // remainder; on simulate the copy is shrunk by room.
        ItemStack moving = stack.m_41777_();

        if (!simulate) {
            this.workspace.putInList(moving, room);
        } else {
            moving.m_41774_(room);
        }

        return moving;
    }

    private ItemStack insertIntoSocket(CrystalWorkbenchWorkspace.Socket socket, ItemStack stack, boolean simulate) {
        ItemStack incoming = stack.m_41777_();
        // A normalized copy is used for filtering, merging and the stored result, which leaves the
        // caller's stack as it was.
        AugmentItem.normalize(incoming);

        if (!socket.accepts(incoming)) {
            return stack;
        }
        ItemStack held = this.workspace.socket(socket);

        if (!held.m_41619_() && !ItemStack.m_150942_(held, incoming)) {
            return stack;
        }
        // Room comes from the incoming item's max stack size, not SOCKET_LIMIT. Example: max 16,
        // 10 held and 8 incoming give 6 moved and 2 returned.
        int room = incoming.m_41741_() - held.m_41613_();
        int moved = Math.min(room, incoming.m_41613_());

        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            ItemStack placed = incoming.m_41777_();
            placed.m_41764_(held.m_41613_() + moved);
            this.workspace.m_6836_(socket.slot(), placed);
        }
        ItemStack left = stack.m_41777_();
        left.m_41774_(moved);

        return left;
    }

    private ItemStack insertCrystal(ItemStack stack, boolean simulate) {
        // Only an empty crystal slot takes anything, and only one item. A stack of 3 places 1 and
        // returns 2.
        if (!this.workspace.crystal().m_41619_() || !isModifiableCrystal(stack)) {
            return stack;
        }
        if (!simulate) {
            this.workspace.m_6836_(CRYSTAL_SLOT, stack.m_41777_().m_41620_(1));
        }
        ItemStack left = stack.m_41777_();
        left.m_41774_(1);

        return left;
    }

    /** Pipes may only insert; extraction is always refused. */
    @Override
    public @Nonnull ItemStack extractItem(int slot, int amount, boolean simulate) {
        return ItemStack.f_41583_;
    }

    @Override
    public int getSlotLimit(int slot) {
        if (slot == CRYSTAL_SLOT) {
            return 1;
        }

        // The list slot and other non-socket indices report 100.
        return socketAt(slot) != null ? SOCKET_LIMIT : 100;
    }

    @Override
    public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        if (slot == CRYSTAL_SLOT) {
            return isModifiableCrystal(stack);
        }
        CrystalWorkbenchWorkspace.Socket socket = socketAt(slot);

        if (socket != null) {
            return socket.accepts(stack);
        }

        return this.workspace.listRefusal(stack).isEmpty();
    }
}
