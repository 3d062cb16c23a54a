/*
 * Carries the outcome of AltarDemand.intakeOf and splits any change into item stacks to hand back.
 */
package selnenor.vault.altar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The result of offering items to an altar for the current recipe line: how many items are used,
 * how many base items they credit, and any change returned in base items.
 */
public record AltarIntake(
        int itemsUsed,
        int baseItemsCredited,
        Item changeItem,
        int changeInBaseItems
) {

    /**
     * Uses no items, credits nothing and gives no change; Items.f_41852_ fills the change item
     * slot.
     */
    public static final AltarIntake NOTHING = new AltarIntake(0, 0, Items.f_41852_, 0);

    /** Whether at least one item was used. */
    public boolean tookAnything() {
        return this.itemsUsed > 0;
    }

    /** Does the player get at least one item back? */
    public boolean hasChange() {
        return this.changeInBaseItems > 0;
    }

    /**
     * {@link #changeInBaseItems} as stacks of {@link #changeItem}, none larger than the item's
     * max stack size.
     */
    public List<ItemStack> changeStacks() {
        var stacks = new ArrayList<ItemStack>();
        // max(1, ...) keeps the step positive, so the loop below always ends even if the limit
        // read is zero.
        var perStack = Math.max(1, new ItemStack(this.changeItem).m_41741_());
        var remaining = this.changeInBaseItems;
        // Example: 70 change at 64 per stack yields stacks of 64 and 6. The last subtraction
        // leaves remaining negative, which ends the loop.
        while (remaining > 0) {
            stacks.add(new ItemStack(this.changeItem, Math.min(remaining, perStack)));
            remaining -= perStack;
        }
        return stacks;
    }
}
