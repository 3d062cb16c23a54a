package selnenor.vault.core.card.binder;

import selnenor.vault.block.entity.CardBinderTileEntity;
import selnenor.vault.item.CardItem;

import javax.annotation.Nonnull;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * Exposes the binder to hoppers and pipes through a single slot.
 * A handler that gives marked cards only offers the oldest marked card, one
 * at a time, and accepts nothing; any other handler only accepts cards and
 * gives nothing out.
 */
public class CardBinderItemHandler implements IItemHandler
{
    private final CardBinderTileEntity binder;
    /**
     * This flag fixes the handler's whole role: true only hands out marked cards, false only takes
     * cards in.
     */
    private final boolean givesMarkedCards;

    public CardBinderItemHandler(CardBinderTileEntity binder, boolean givesMarkedCards)
    {
        this.binder = binder;
        this.givesMarkedCards = givesMarkedCards;
    }

    @Override
    public int getSlots()
    {
        return 1;
    }

    @Nonnull
    @Override
    public ItemStack getStackInSlot(int slot)
    {
        // show the oldest marked card, the same one that extraction takes
        return this.givesMarkedCards ? this.binder.peekOldestMarked() : ItemStack.f_41583_;
    }

    @Nonnull
    @Override
    public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate)
    {
        // Returning the whole stack tells the caller nothing was inserted, so this handler never
        // takes anything.
        if (this.givesMarkedCards)
            return stack;

        // the binder decides what it accepts from automation
        return this.binder.insertFromAutomation(stack, simulate);
    }

    @Nonnull
    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate)
    {
        // There is one slot, so the slot index is ignored. Any positive amount yields at most the
        // oldest marked card, and zero or a negative amount takes nothing.
        if (this.givesMarkedCards && amount > 0)
            return this.binder.extractOldestMarked(simulate);

        return ItemStack.f_41583_;
    }

    @Override
    public int getSlotLimit(int slot)
    {
        // one card at a time
        return 1;
    }

    public boolean isItemValid(int slot, @Nonnull ItemStack stack)
    {
        // Only the accepting handler reports cards as valid, but the binder still has the final
        // say when the card is inserted.
        return !this.givesMarkedCards && stack.m_41720_() instanceof CardItem;
    }
}
