// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.MenuType (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class MenuType<T extends AbstractContainerMenu> extends ForgeRegistryEntry<MenuType<?>> implements IForgeMenuType<T> {
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>((id, inv) -> ChestMenu.rows(id, inv, 1));
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>((id, inv) -> ChestMenu.rows(id, inv, 2));
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>((id, inv) -> ChestMenu.rows(id, inv, 3));
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>((id, inv) -> ChestMenu.rows(id, inv, 4));
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>((id, inv) -> ChestMenu.rows(id, inv, 5));
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>((id, inv) -> ChestMenu.rows(id, inv, 6));
    public static final MenuType<AnvilMenu> f_39964_ = new MenuType<>(AnvilMenu::new);
    public static final MenuType<CraftingMenu> f_39968_ = new MenuType<>(CraftingMenu::new);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T m_39985_(int containerId, Inventory inventory) {
        return this.constructor.m_39994_(containerId, inventory);
    }

    /** Forge: the client's copy of the menu, read from the extra data the server's opener wrote. */
    @Override
    public T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData) {
        return this.constructor instanceof IContainerFactory<T> factory ? factory.create(windowId, playerInv, extraData) : this.m_39985_(windowId, playerInv);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int containerId, Inventory inventory);
    }
}
