package selnenor.vault.integration.jei;

import java.util.List;

import javax.annotation.Nonnull;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

/**
 * Keeps JEI's overlay off a screen: the whole screen is reported as taken by the GUI, which
 * leaves JEI no room to draw its ingredient list beside it.
 */
public class RemoveJEIContainerHandler<T extends AbstractContainerScreen<?>> implements IGuiContainerHandler<T> {

    @Override
    @Nonnull
    public List<Rect2i> getGuiExtraAreas(@Nonnull T screen) {
        return List.of(new Rect2i(0, 0, screen.f_96543_, screen.f_96544_));
    }
}
