/*
 * Reports a named player action, with an optional item, to listeners; both invoke overloads return
 * nothing, and Data is an immutable record.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class PlayerActivityEvent extends Event<PlayerActivityEvent, PlayerActivityEvent.Data> {

    public PlayerActivityEvent() {
    }

    private PlayerActivityEvent(PlayerActivityEvent parent) {
        super(parent);
    }

    @Override
    public PlayerActivityEvent createChild() {
        return new PlayerActivityEvent(this);
    }

    public void invoke(ServerPlayer player, String action) {
        // Callers with no item get the same Data shape, with a shared ItemStack constant in the
        // item slot.
        this.invoke(player, action, ItemStack.f_41583_);
    }

    public void invoke(ServerPlayer player, String action, ItemStack item) {
        this.invoke(new Data(player, action, item));
    }

    public record Data(ServerPlayer player, String action, ItemStack item) {}
}
