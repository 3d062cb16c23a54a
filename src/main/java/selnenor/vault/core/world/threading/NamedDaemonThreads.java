package selnenor.vault.core.world.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factories whose threads are daemons named after their pool, so generator threads never
 * keep the server from stopping and show up by name in thread dumps.
 */
public final class NamedDaemonThreads {

    private NamedDaemonThreads() {
    }

    /**
     * Threads named {@code prefix-1}, {@code prefix-2}, ...
     */
    public static ThreadFactory factory(String prefix) {
        AtomicInteger counter = new AtomicInteger();

        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
