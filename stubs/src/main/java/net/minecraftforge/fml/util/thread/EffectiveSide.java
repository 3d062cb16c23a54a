// Stand-in for Forge 1.18.2: net.minecraftforge.fml.util.thread.EffectiveSide (the logical side of the running thread).
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.FMLEnvironment;

import java.util.function.Supplier;

public class EffectiveSide {
    // The host runs a joined client and its server on one thread: it marks the server's work there (its tick, the
    // commands typed, the player's actions and the packets reaching it) and the client's (its tick and what reaches
    // it), as the game's own threads would tell them apart.
    private static final ThreadLocal<LogicalSide> RUNNING = new ThreadLocal<>();

    // A dedicated server has only the server side; on a client the server runs on the "Server thread".
    public static LogicalSide get() {
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            return LogicalSide.SERVER;
        }
        if (RUNNING.get() != null) {
            return RUNNING.get();
        }
        String thread = Thread.currentThread().getName();
        return thread.startsWith("Server thread") || thread.startsWith("Netty Server IO") ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }

    /** The host's: runs the work as the given side's. */
    public static <T> T callAs(LogicalSide side, Supplier<T> work) {
        LogicalSide before = RUNNING.get();
        RUNNING.set(side);
        try {
            return work.get();
        } finally {
            RUNNING.set(before);
        }
    }

    public static void runAs(LogicalSide side, Runnable work) {
        callAs(side, () -> {
            work.run();
            return null;
        });
    }
}
