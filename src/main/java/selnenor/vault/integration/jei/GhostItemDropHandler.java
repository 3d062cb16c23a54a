/*
 * Connects JEI's ghost-ingredient dragging to GhostItemDropScreen. getTargets turns each of the
 * screen's drop areas into a DropTarget. That target's getArea gives JEI the area's screen bounds,
 * and its accept passes the dropped stack to the area's onDrop. No state is kept between calls.
 */
package selnenor.vault.integration.jei;

import selnenor.vault.client.gui.screen.GhostItemDropScreen;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

// Lets item stacks dragged out of JEI be dropped onto the drop areas a GhostItemDropScreen offers.
public class GhostItemDropHandler<T extends Screen> implements IGhostIngredientHandler<T> {

    @Override
    public <I> List<Target<I>> getTargets(T gui, I ingredient, boolean doStart) {
        // Other screens, other ingredient kinds and stacks for which m_41619_ holds get an empty
        // list. doStart is never read, so the targets never depend on it.
        if (!(gui instanceof GhostItemDropScreen drop) || !(ingredient instanceof ItemStack stack)
                || stack.m_41619_()) {
            return List.of();
        }

        var targets = new ArrayList<Target<I>>();
        for (var area : drop.ghostItemDropAreas()) {
            targets.add(new DropTarget<>(area));
        }
        return targets;
    }

    @Override
    public void onComplete() {
    }

    private record DropTarget<I>(GhostItemDropScreen.DropArea area) implements Target<I> {

        @Override
        public Rect2i getArea() {
            return area.screenBounds();
        }

        @Override
        public void accept(I ingredient) {
            if (ingredient instanceof ItemStack stack && !stack.m_41619_()) {
                // The screen gets a copy, so JEI's own stack is never changed.
                area.onDrop().accept(stack.m_41777_());
            }
        }
    }
}
