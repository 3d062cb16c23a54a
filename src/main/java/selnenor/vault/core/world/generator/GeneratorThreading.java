/*
 * Holds two process-wide executors for vault generation, created once when the class initialises
 * and handed out by the getters. Both use daemon threads named by prefix, and they differ only in
 * OverflowExecutor's third argument and the thread name.
 */
package selnenor.vault.core.world.generator;

import selnenor.vault.core.world.threading.NamedDaemonThreads;

import java.util.concurrent.ExecutorService;

public final class GeneratorThreading {
    private static final ExecutorService GENERATOR_EXECUTOR = createGeneratorExecutor();
    private static final ExecutorService ROOM_GENERATOR_EXECUTOR = createRoomGeneratorExecutor();

    private GeneratorThreading() {
    }

    private static ExecutorService createGeneratorExecutor() {
        // One less than the processor count but at least 2: 8 processors give 7, 2 processors give
        // 2.
        int cores = Math.max(2, Runtime.getRuntime().availableProcessors() - 1);
        return OverflowExecutor.create(
                cores,
                1,
                135,
                NamedDaemonThreads.factory("Vault-Gen"));
    }

    private static ExecutorService createRoomGeneratorExecutor() {
        int cores = Math.max(2, Runtime.getRuntime().availableProcessors() - 1);
        return OverflowExecutor.create(
                cores,
                1,
                8,
                NamedDaemonThreads.factory("Vault-Room"));
    }

    public static ExecutorService getGeneratorExecutor() {
        return GENERATOR_EXECUTOR;
    }

    public static ExecutorService getRoomGeneratorExecutor() {
        return ROOM_GENERATOR_EXECUTOR;
    }
}
