package selnenor.vault.event.event;

import selnenor.vault.bounty.board.BountyScroll;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Posted when a player claims a finished bounty; carries the claimed scroll.
 */
public class BountyCompleteEvent extends PlayerEvent {
    private final BountyScroll scroll;

    public BountyCompleteEvent(Player player, BountyScroll scroll) {
        super(player);
        this.scroll = scroll;
    }

    public BountyScroll getScroll() {
        return this.scroll;
    }
}
