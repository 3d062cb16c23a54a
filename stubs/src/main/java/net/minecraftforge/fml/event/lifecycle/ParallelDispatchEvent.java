// Stand-in for Forge 1.18.2: net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent
// (work enqueued by listeners runs on the loading thread once the event has been dispatched, see runEnqueuedWork).
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class ParallelDispatchEvent extends ModLifecycleEvent {
    private final List<Runnable> work = new ArrayList<>();

    public ParallelDispatchEvent(ModContainer container) {
        super(container);
    }

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        this.work.add(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
                throw t;
            }
        });
        return future;
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        this.work.add(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
                throw t;
            }
        });
        return future;
    }

    public void runEnqueuedWork() {
        List<Runnable> tasks = new ArrayList<>(this.work);
        this.work.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
