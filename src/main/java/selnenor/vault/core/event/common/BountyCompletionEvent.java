/*
 * Event for a player completing a bounty scroll. invoke packs the player and scroll into a Data
 * with final fields and returns the parent Event's invoke result. Listeners can read both values
 * but cannot replace either.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.core.event.Event;

import lombok.Getter;

import net.minecraft.server.level.ServerPlayer;

public class BountyCompletionEvent extends Event<BountyCompletionEvent, BountyCompletionEvent.Data> {
    public BountyCompletionEvent() {
    }

    protected BountyCompletionEvent(BountyCompletionEvent parent) {
        super(parent);
    }

    @Override
    public BountyCompletionEvent createChild() {
        return new BountyCompletionEvent(this);
    }

    public Data invoke(ServerPlayer player, BountyScroll scroll) {
        return this.invoke(new Data(player, scroll));
    }

    public static class Data {
        @Getter
        private final ServerPlayer player;

        @Getter
        private final BountyScroll scroll;

        public Data(ServerPlayer player, BountyScroll scroll) {
            this.player = player;
            this.scroll = scroll;
        }
    }
}
