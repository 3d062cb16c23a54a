// Stand-in for Xaero's World Map: xaero.map.WorldMapSession (the mixin target: its usable flag and processor).
package xaero.map;

public class WorldMapSession {
    protected boolean usable;
    private final MapProcessor mapProcessor;

    public WorldMapSession(MapProcessor mapProcessor) {
        this.mapProcessor = mapProcessor;
    }

    public MapProcessor getMapProcessor() {
        return this.mapProcessor;
    }
}
