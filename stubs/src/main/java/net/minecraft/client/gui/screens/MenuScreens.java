// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.MenuScreens (only what the mod uses).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    // The game's own screens for its menu types, registered as the client starts.
    static {
        // Only seven menu types get a screen in this stub; the game registers many more, so
        // looking up another type gives an empty Optional here.
        m_96206_(MenuType.f_39957_, ContainerScreen::new);
        m_96206_(MenuType.f_39958_, ContainerScreen::new);
        m_96206_(MenuType.f_39959_, ContainerScreen::new);
        m_96206_(MenuType.f_39960_, ContainerScreen::new);
        m_96206_(MenuType.f_39961_, ContainerScreen::new);
        m_96206_(MenuType.f_39962_, ContainerScreen::new);
        m_96206_(MenuType.f_39964_, AnvilScreen::new);
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        ScreenConstructor<?, ?> previous = SCREENS.put(type, constructor);
        if (previous != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type.getRegistryName());
        }
    }

    /** Forge: the screen constructor registered for a menu type, if any. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(MenuType<T> type, Minecraft minecraft, int windowId, Component title) {
        return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
