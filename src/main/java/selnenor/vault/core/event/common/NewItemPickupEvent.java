/*
 * Passes a player and the picked-up ItemStack to listeners in an immutable Data and returns
 * whatever the inherited invoke returns.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class NewItemPickupEvent extends Event<NewItemPickupEvent, NewItemPickupEvent.Data> {
    public NewItemPickupEvent() {}
    protected NewItemPickupEvent(NewItemPickupEvent parent) { super(parent); }

    public Data invoke(Player player, ItemStack itemStack) {
        // Data keeps the same ItemStack reference it is given, so a listener that changes the
        // stack changes the caller's stack too.
        return this.invoke(new Data(player, itemStack));
    }

    @Override
    public NewItemPickupEvent createChild() { return new NewItemPickupEvent(this); }

    public static class Data {
        private final Player player;
        private final ItemStack itemStack;

        public Data(Player player, ItemStack itemStack) { this.player = player; this.itemStack = itemStack; }

        public Player getPlayer() { return player; }
        public ItemStack getItemStack() { return itemStack; }
    }
}
