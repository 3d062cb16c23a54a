// Stand-in for the JEI API: mezz.jei.api.gui.handlers.IGhostIngredientHandler (only what the mod uses).
package mezz.jei.api.gui.handlers;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;

public interface IGhostIngredientHandler<T extends Screen> {
    <I> List<Target<I>> getTargets(T gui, I ingredient, boolean doStart);

    void onComplete();

    interface Target<I> {
        Rect2i getArea();

        void accept(I ingredient);
    }
}
