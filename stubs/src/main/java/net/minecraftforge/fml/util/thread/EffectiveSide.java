// Stand-in for Forge 1.18.2: net.minecraftforge.fml.util.thread.EffectiveSide (the logical side of the running thread).
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class EffectiveSide {
    // A dedicated server has only the server side; on a client the server runs on the "Server thread".
    public static LogicalSide get() {
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            return LogicalSide.SERVER;
        }
        String thread = Thread.currentThread().getName();
        return thread.startsWith("Server thread") || thread.startsWith("Netty Server IO") ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }
}
