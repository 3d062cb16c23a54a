package selnenor.vault.container.spi;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * A menu whose screen is built from GUI elements; it remembers the player it was opened for
 * (null where the menu has none).
 */
public abstract class AbstractElementContainer extends AbstractContainerMenu {
    @Nullable
    protected final Player player;

    protected AbstractElementContainer(@Nullable MenuType<?> menuType, int id, @Nullable Player player) {
        super(menuType, id);
        this.player = player;
    }

    @Nullable
    public Player getPlayer() {
        return this.player;
    }
}
