// Stand-in for Xaero's World Map: xaero.map.cache.BlockStateShortShapeCache (only what the mod uses).
package xaero.map.cache;

public class BlockStateShortShapeCache {
    /** Hands pending shape work to the map IO thread; this stand-in computes no shapes, so none is pending. */
    public void supplyForIOThread() {
    }
}
