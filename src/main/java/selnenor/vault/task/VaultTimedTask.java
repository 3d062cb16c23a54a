package selnenor.vault.task;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.time.TickClock;

/**
 * A timed window that runs on vault time: it only counts ticks spent in a vault whose clock is
 * running.
 */
public class VaultTimedTask extends TimedTask {
    @Override
    protected boolean counts(TaskContext context) {
        Vault vault = context.getVault();
        return super.counts(context) && vault != null && !vault.get(Vault.CLOCK).has(TickClock.PAUSED);
    }
}
