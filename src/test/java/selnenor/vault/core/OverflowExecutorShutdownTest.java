/*
 * Checks that an executor made by OverflowExecutor.create rejects a new task with
 * RejectedExecutionException once shutdown has been called.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;
import selnenor.vault.core.world.generator.OverflowExecutor;

class OverflowExecutorShutdownTest {

    @Test
    void aShutDownExecutorTakesNoNewTask() {
        // The sizes 2, 1 and 4 only need to build a working executor; no thread count is read.
        ExecutorService executor = OverflowExecutor.create(2, 1, 4, Thread::new);
        executor.shutdown();
        assertThrows(RejectedExecutionException.class, () -> executor.execute(() -> { }));
    }
}
