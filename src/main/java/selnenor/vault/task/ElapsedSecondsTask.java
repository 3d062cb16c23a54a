/*
 * Counts play time in whole seconds. It advances only on ticks where the task is operating, the
 * vault clock is not paused and at least one source player is online, and it adds one to the
 * counter for every 20 such ticks. Ticks that fail these checks neither count nor reset the
 * part-second already gathered.
 */
package selnenor.vault.task;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;

import net.minecraft.server.MinecraftServer;

public class ElapsedSecondsTask extends ProgressConfiguredTask<Integer, ConfiguredTask.Config> {
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Carries over across paused or offline stretches and is cleared only when a second completes
     * or on reset.
     */
    private int ticksIntoSecond;

    public ElapsedSecondsTask() {
        super(new ConfiguredTask.Config() {}, TaskCounter.Adapter.INT);
    }

    @Override
    public void onTick(TaskContext context) {
        super.onTick(context);

        if (!this.isOperating() || isVaultClockPaused(context) || !isAnySourcePlayerOnline(context)) {
            return;
        }

        // Ticks 1 to 19 return here; the 20th tick resets the count and adds one second.
        if (++this.ticksIntoSecond < TICKS_PER_SECOND) {
            return;
        }

        this.ticksIntoSecond = 0;
        this.counter.onAdd(1, context);
    }

    @Override
    public void onReset(TaskContext context) {
        this.ticksIntoSecond = 0;

        super.onReset(context);
    }

    private static boolean isVaultClockPaused(TaskContext context) {
        Vault vault = context.getVault();

        // With no vault there is no clock to pause, so ticking goes on.
        return vault != null && vault.get(Vault.CLOCK).has(TickClock.PAUSED);
    }

    private static boolean isAnySourcePlayerOnline(TaskContext context) {
        if (context.getSource() instanceof EntityTaskSource players) {
            MinecraftServer server = context.getServer();

            return players.getUuids().stream().anyMatch(uuid -> server.m_6846_().m_11259_(uuid) != null);
        }

        // Any source other than an entity source never counts as online.
        return false;
    }
}
