/*
 * Reports a mana change to listeners. invoke packs the player, the action and both amounts into a
 * Data, passes it to the inherited invoke and returns its result. All four Data fields are final,
 * so listeners see the change but cannot alter it through this data.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.mana.ManaPlayer;

/**
 * Fired when a player's mana changes, with the amounts before and after and what changed it.
 */
public class ManaModifyEvent extends Event<ManaModifyEvent, ManaModifyEvent.Data> {

    public ManaModifyEvent() {
    }

    protected ManaModifyEvent(ManaModifyEvent parent) {
        super(parent);
    }

    @Override
    public ManaModifyEvent createChild() {
        return new ManaModifyEvent(this);
    }

    public Data invoke(ManaPlayer player, ManaAction action, float oldAmount, float newAmount) {
        // The amounts are stored as given; nothing here checks that they differ or puts them in
        // order.
        return this.invoke(new Data(player, action, oldAmount, newAmount));
    }

    public static class Data {
        private final ManaPlayer player;
        private final ManaAction action;
        /**
         * Paired with newAmount, this gives the size of the change: going from 10.0 to 7.5 is a
         * drop of 2.5.
         */
        private final float oldAmount;
        private final float newAmount;

        public Data(ManaPlayer player, ManaAction action, float oldAmount, float newAmount) {
            this.player = player;
            this.action = action;
            this.oldAmount = oldAmount;
            this.newAmount = newAmount;
        }

        public ManaPlayer getPlayer() {
            return this.player;
        }

        public ManaAction getAction() {
            return this.action;
        }

        public float getOldAmount() {
            return this.oldAmount;
        }

        public float getNewAmount() {
            return this.newAmount;
        }
    }
}
