// Stand-in for Xaero's World Map: xaero.map.MapProcessor (the mixin target: the fields and methods its mixins reach).
package xaero.map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.file.worldsave.WorldDataHandler;

public class MapProcessor {
    private final Object loadingSync = new Object();
    private final BlockStateShortShapeCache blockStateShortShapeCache = new BlockStateShortShapeCache();
    private WorldDataHandler worldDataHandler = new WorldDataHandler();
    private boolean isLoading;
    private int state;
    private boolean mapWorldUsable;
    private boolean finalizing;

    /** Drops the map world; this stand-in holds no regions, so only the usable flag changes. */
    private void forceClean() {
        this.mapWorldUsable = false;
    }

    /** Switches to another client world, or to none; the current map world stops being usable. */
    private void changeWorld(ClientLevel clientWorld, Registry<Biome> biomeRegistry, Registry<DimensionType> dimensionTypeRegistry) {
        this.mapWorldUsable = clientWorld != null;
    }
}
