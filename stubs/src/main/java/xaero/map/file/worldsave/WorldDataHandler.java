// Stand-in for Xaero's World Map: xaero.map.file.worldsave.WorldDataHandler (the mixin target: its fields and Result).
package xaero.map.file.worldsave;

import net.minecraft.server.level.ServerLevel;

import xaero.map.executor.Executor;

public class WorldDataHandler {
    private ServerLevel worldServer;
    private WorldDataReader reader;
    private Executor renderExecutor;

    /** Runs the render tasks queued by region building; this stand-in queues none. */
    public void handleRenderExecutor() {
    }

    public enum Result {
        SUCCESS,
        FAIL,
        CANCEL
    }
}
