package selnenor.vault.container;

import selnenor.vault.container.spi.AbstractElementContainer;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * A player tab menu (talents, abilities, researches, expertises, prestige powers) that carries the
 * player's data of that tab, sent along when it opens. It has no slots.
 */
public class NBTElementContainer<T> extends AbstractElementContainer {
    private final T data;

    public NBTElementContainer(Supplier<MenuType<?>> menuType, int id, Player player, T data) {
        super(menuType.get(), id, player);
        this.data = data;
    }

    public T getData() {
        return this.data;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
