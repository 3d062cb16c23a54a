package selnenor.vault.container.oversized;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A menu with slots that may hold more than a normal stack. On the server its synchronizer is
 * wrapped so those counts reach the client in full.
 */
public abstract class OverSizedSlotContainer extends AbstractContainerMenu {
    protected final Player player;

    protected OverSizedSlotContainer(@Nullable MenuType<?> menuType, int id, Player player) {
        super(menuType, id);
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }

    /**
     * Moves the stack into the menu slots [start, end), skipping the slot it came from: first onto
     * equal stacks, then into empty slots, each filled up to the slot's own limit (which may exceed
     * a normal stack). Goes from the end when reverse. Returns whether anything moved.
     */
    protected boolean moveOverSizedItemStackTo(ItemStack stack, Slot from, int start, int end, boolean reverse) {
        boolean moved = false;

        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = this.f_38839_.get(i);
                ItemStack existing = slot.m_7993_();

                if (slot == from || existing.m_41619_() || !ItemStack.m_150942_(stack, existing)) {
                    continue;
                }

                int room = slot.m_5866_(existing) - existing.m_41613_();

                if (room > 0) {
                    int amount = Math.min(room, stack.m_41613_());
                    existing.m_41764_(existing.m_41613_() + amount);
                    stack.m_41774_(amount);
                    // The slot hands out a copy of its oversized stack, so the grown stack is put back.
                    slot.m_5852_(existing);
                    moved = true;
                }
            }
        }

        for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = this.f_38839_.get(i);

            if (slot == from || !slot.m_7993_().m_41619_() || !slot.m_5857_(stack)) {
                continue;
            }

            slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
            slot.m_6654_();
            moved = true;
        }

        return moved;
    }

    @Override
    public void m_150416_(ContainerSynchronizer synchronizer) {
        if (this.player instanceof ServerPlayer sPlayer) {
            super.m_150416_(new OverSizedContainerSynchronizer(synchronizer, sPlayer));
        } else {
            super.m_150416_(synchronizer);
        }
    }
}
