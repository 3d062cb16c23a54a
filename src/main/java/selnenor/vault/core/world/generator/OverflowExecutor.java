package selnenor.vault.core.world.generator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates an executor with a bounded core queue. Tasks rejected by the core pool, together with everything still waiting in its queue, are handed to a separate
 * overflow pool of {@code overflowMax} daemon threads. When rejections arrive in quick bursts, the core pool's maximum size grows by one, up to {@code coreMax}.
 */
public final class OverflowExecutor {
	/** Overflow events closer together than this count towards a burst. */
	private static final long BURST_WINDOW_NANOS = 500_000_000L;
	/** A core pool widens by one step once a burst runs longer than this. */
	private static final int BURST_THRESHOLD = 3;

	private OverflowExecutor() {
	}

	/**
	 * The core queue holds at most coreCapacity tasks. Once it is full and no more core threads
	 * can start, submissions are rejected into the handler below.
	 */
	public static ExecutorService create(int coreMax, int overflowMax, int coreCapacity, ThreadFactory threadFactory) {
		// Fixed size with an unbounded queue, so the overflow pool accepts every task while it
		// runs. Its threads are daemons and do not keep the JVM alive.
		ThreadPoolExecutor overflowExecutor = new ThreadPoolExecutor(
				overflowMax,
				overflowMax,
				1,
				TimeUnit.MINUTES,
				new LinkedBlockingQueue<>(),
				runnable -> {
					Thread thread = threadFactory.newThread(runnable);
					thread.setDaemon(true);
					thread.setName("Vault-Overflow-" + thread.getName());
					return thread;
				}
		);
		overflowExecutor.allowCoreThreadTimeOut(true);
		LinkedBlockingQueue<Runnable> coreQueue = new LinkedBlockingQueue<>(coreCapacity);
		AtomicBoolean draining = new AtomicBoolean(false);
		AtomicInteger burst = new AtomicInteger(0);
		AtomicLong lastOverflow = new AtomicLong(System.nanoTime());

		RejectedExecutionHandler rejectionHandler = (runnable, executor) -> {
			if (executor.isShutdown()) {
				throw new RejectedExecutionException("Executor has been shut down");
			}
			overflowExecutor.execute(runnable);

			// Only one rejecting thread drains the core queue at a time. Others just hand over
			// their own task. Drained tasks leave the core pool, so submission order across the
			// two pools is not kept.
			if (draining.compareAndSet(false, true)) {
				try {
					Runnable task;
					while ((task = coreQueue.poll()) != null) {
						overflowExecutor.execute(task);
					}
				} finally {
					draining.set(false);
				}
			}

			long now = System.nanoTime();
			// Rejections less than half a second apart add to the burst. A longer gap resets it.
			if (now - lastOverflow.get() < BURST_WINDOW_NANOS) {
				if (burst.incrementAndGet() > BURST_THRESHOLD && executor.getMaximumPoolSize() < coreMax) {
					executor.setMaximumPoolSize(executor.getMaximumPoolSize() + 1);
					burst.set(0);
				}
			} else {
				burst.set(0);
			}
			lastOverflow.set(now);
		};

		// Starts with one thread. Extra threads up to the maximum start only when the queue is
		// full, and idle extras retire after ten minutes.
		return new ThreadPoolExecutor(1, coreMax, 10, TimeUnit.MINUTES, coreQueue, threadFactory, rejectionHandler);
	}
}
