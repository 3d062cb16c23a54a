/*
 * Lets a screen declare drop targets for ghost items: each DropArea pairs screen bounds with the
 * handler that receives a stack released inside them.
 */
package selnenor.vault.client.gui.screen;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

/**
 * Screens that accept ghost item drops: releasing a held item over one of
 * the drop areas hands the stack to that area's handler.
 */
public interface GhostItemDropScreen {

    List<DropArea> ghostItemDropAreas();

    /** A drop target: its bounds on screen and the handler for a dropped stack. */
    record DropArea(Rect2i screenBounds, Consumer<ItemStack> onDrop) {}
}
