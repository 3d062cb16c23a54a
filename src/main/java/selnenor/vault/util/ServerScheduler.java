/*
 * schedule and scheduleForPlayer can be called from any thread: they only add to the locked
 * staging list. At the end of each server tick, tick() moves the staged tasks into the main list,
 * counts each one down and collects the due ones. It runs those after the scan, so a task that
 * schedules another only adds to staging. A delay of 0 or 1 runs on the next tick; a delay of 2
 * runs on the tick after.
 */
package selnenor.vault.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs tasks on the server thread a number of ticks later. Player tasks are dropped when the player
 * has left or died by the time they are due.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ServerScheduler {

    public static final ServerScheduler INSTANCE = new ServerScheduler();

    private final List<Task> tasks = new ArrayList<>();
    /**
     * This is the only list that is shared across threads; tasks is touched only inside tick().
     */
    private final List<Task> added = new ArrayList<>();

    private ServerScheduler() {
    }

    public void schedule(int delayTicks, Runnable task) {
        synchronized (this.added) {
            this.added.add(new Task(Math.max(0, delayTicks), null, null, task));
        }
    }

    public void scheduleForPlayer(ServerPlayer player, int delayTicks, Runnable task) {
        synchronized (this.added) {
            // The id is kept so that at run time the task can look up whichever player object the
            // server currently holds for that id.
            this.added.add(new Task(Math.max(0, delayTicks), player.m_142081_(), player, task));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Ticking only in the END phase runs the countdown once per server tick instead of twice.
        if (event.phase == TickEvent.Phase.END) {
            INSTANCE.tick();
        }
    }

    void tick() {
        synchronized (this.added) {
            this.tasks.addAll(this.added);
            this.added.clear();
        }

        List<Task> due = new ArrayList<>();
        Iterator<Task> it = this.tasks.iterator();

        while (it.hasNext()) {
            Task task = it.next();

            // The countdown happens before the check, so a staged delay of 0 becomes -1 and runs
            // on the first tick.
            if (--task.ticksLeft <= 0) {
                it.remove();
                due.add(task);
            }
        }

        for (Task task : due) {
            if (task.player != null) {
                // The stored player gives access to the server. A missing server or an id with no
                // online player drops the task, and so does a player who is not alive.
                ServerPlayer online = task.player.m_20194_() == null ? null : task.player.m_20194_().m_6846_().m_11259_(task.playerId);

                if (online == null || !online.m_6084_()) {
                    continue;
                }
            }

            task.action.run();
        }
    }

    private static final class Task {
        private int ticksLeft;
        private final UUID playerId;
        private final ServerPlayer player;
        private final Runnable action;

        private Task(int ticksLeft, UUID playerId, ServerPlayer player, Runnable action) {
            this.ticksLeft = ticksLeft;
            this.playerId = playerId;
            this.player = player;
            this.action = action;
        }
    }
}
