/*
 * Player event that carries the card stack produced by an upgrade. The stack is set once in the
 * constructor and is then only read through its getter.
 */
package selnenor.vault.event.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class CardUpgradedEvent extends PlayerEvent {
    private final ItemStack upgradedCard;

    public CardUpgradedEvent(Player player, ItemStack upgradedCard) {
        super(player);
        this.upgradedCard = upgradedCard;
    }

    public ItemStack getUpgradedCard() {
        return upgradedCard;
    }
}
