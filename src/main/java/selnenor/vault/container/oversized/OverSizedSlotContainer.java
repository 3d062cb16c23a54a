package selnenor.vault.container.oversized;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;

/**
 * A menu with slots that may hold more than a normal stack. On the server its synchronizer is
 * wrapped so those counts reach the client in full.
 */
public abstract class OverSizedSlotContainer extends AbstractContainerMenu {
    protected final Player player;

    protected OverSizedSlotContainer(@Nullable MenuType<?> menuType, int id, Player player) {
        super(menuType, id);
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }

    @Override
    public void m_150416_(ContainerSynchronizer synchronizer) {
        if (this.player instanceof ServerPlayer sPlayer) {
            super.m_150416_(new OverSizedContainerSynchronizer(synchronizer, sPlayer));
        } else {
            super.m_150416_(synchronizer);
        }
    }
}
