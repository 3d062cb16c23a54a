/*
 * Mixin accessor for a container menu's remote slot list and two of its protected methods, so
 * other code can add slots and move stacks between slot ranges.
 */
package selnenor.vault.mixin;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractContainerMenu.class)
public interface AccessorAbstractContainerMenu {
    @Accessor("remoteSlots")
    NonNullList<ItemStack> getRemoteSlots();

    @Invoker("addSlot")
    Slot invokeAddSlot(Slot slot);

    /**
     * Forwards to the menu's own stack-moving logic over the given start and end slot indexes.
     */
    @Invoker("moveItemStackTo")
    boolean invokeMoveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection);
}
