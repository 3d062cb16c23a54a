// Stand-in for Forge 1.18.2: net.minecraftforge.fml.util.thread.EffectiveSide.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public class EffectiveSide {
    private static final ThreadLocal<LogicalSide> SIDE = ThreadLocal.withInitial(() -> null);

    // The stand-in host runs the logical server; code marked as running the client side (via runAs) reports CLIENT.
    public static LogicalSide get() {
        LogicalSide side = SIDE.get();
        return side != null ? side : LogicalSide.SERVER;
    }

    public static void runAs(LogicalSide side, Runnable task) {
        LogicalSide previous = SIDE.get();
        SIDE.set(side);
        try {
            task.run();
        } finally {
            SIDE.set(previous);
        }
    }
}
