/*
 * Reports greed rush progress for one player in a vault, tagged with the Activity behind it, an
 * amount and a bars count. Here invoke returns nothing, so listeners cannot hand a result back to
 * the caller.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;

import java.util.UUID;

public class GreedRushProgressEvent extends Event<GreedRushProgressEvent, GreedRushProgressEvent.Data> {

    public enum Activity {
        BAR,
        CASH_OUT,
        TIMEKEEPER_KILL,
        HOARDKEEPER_KILL,
        TAXMAN_KILL,
        TIMEKEEPER_TRIAL,
        HOARDKEEPER_TRIAL,
        KEEPER_TRIAL,
        BET_WON,
        WAGER_WON,
        CHEST_OPENED,
        RAID_TRIAL,
        BOSS_TRIAL,
        TRIAL,
        CHEST_CASH_OUT,
        CLUSTER_EVENT
    }

    public GreedRushProgressEvent() {}

    /**
     * Private, so child events come only from createChild.
     */
    private GreedRushProgressEvent(GreedRushProgressEvent parent) {
        super(parent);
    }

    @Override
    public GreedRushProgressEvent createChild() {
        return new GreedRushProgressEvent(this);
    }

    public void invoke(Vault vault, UUID playerId, Activity activity, int amount, int bars) {
        this.invoke(new Data(vault, playerId, activity, amount, bars));
    }

    /**
     * A record, so every component is final and fixed when it is built.
     */
    public record Data(Vault vault, UUID playerId, Activity activity, int amount, int bars) {}
}
