// Stand-in for Xaero's World Map: xaero.map.file.worldsave.WorldDataReader (only what the mod uses).
package xaero.map.file.worldsave;

import net.minecraft.server.level.ServerLevel;

import xaero.map.executor.Executor;
import xaero.map.region.MapRegion;

public class WorldDataReader {
    /** Builds a map region from the level's chunks; with no map regions kept here, no region is built. */
    public boolean buildRegion(MapRegion region, ServerLevel level, boolean loading, int[] chunkCountDest, Executor renderExecutor) {
        return false;
    }
}
