// Stand-in for Minecraft 1.18.2: net.minecraft.util.thread.BlockableEventLoop (only what the mod uses): a task queue
// drained by the owning thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();
    private volatile Thread owner = Thread.currentThread();

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    protected abstract R m_6681_(Runnable runnable);

    protected abstract boolean m_6362_(R task);

    /** getRunningThread */
    protected Thread m_6304_() {
        return this.owner;
    }

    protected void setRunningThread(Thread thread) {
        this.owner = thread;
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == this.m_6304_();
    }

    /** scheduleExecutables */
    protected boolean m_5660_() {
        return !this.m_18695_();
    }

    /** submit(Runnable) */
    public CompletableFuture<Void> m_18707_(Runnable runnable) {
        if (this.m_18695_()) {
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> future = new CompletableFuture<>();
        this.m_6937_(this.m_6681_(() -> {
            runnable.run();
            future.complete(null);
        }));
        return future;
    }

    /** tell */
    public void m_6937_(R task) {
        // This only queues the task; Minecraft's tell also unparks the running thread, so a
        // waiting loop wakes up.
        this.pendingRunnables.add(task);
    }

    @Override
    public void execute(Runnable runnable) {
        if (this.m_5660_()) {
            this.m_6937_(this.m_6681_(runnable));
        } else {
            runnable.run();
        }
    }

    /** runAllTasks: runs every queued task that may run now; the others stay queued */
    protected void m_18699_() {
        // Runs only as many tasks as were queued at the start, and moves a task that may not run
        // yet to the back; Minecraft stops at such a task, keeping the order.
        int size = this.pendingRunnables.size();
        for (int i = 0; i < size; i++) {
            R task = this.pendingRunnables.poll();
            if (task == null) {
                break;
            }
            if (this.m_6362_(task)) {
                task.run();
            } else {
                this.pendingRunnables.add(task);
            }
        }
    }

    public String name() {
        return this.name;
    }
}
