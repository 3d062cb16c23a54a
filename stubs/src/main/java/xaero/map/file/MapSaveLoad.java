// Stand-in for Xaero's World Map: xaero.map.file.MapSaveLoad (only what the mod uses).
package xaero.map.file;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;

import xaero.map.biome.BiomeGetter;

public class MapSaveLoad {
    /** One pass of the map save/load queue; this stand-in keeps no region files, so there is nothing to save or load. */
    public void run(BiomeGetter biomeGetter, Registry<Biome> biomeRegistry) throws Exception {
    }
}
