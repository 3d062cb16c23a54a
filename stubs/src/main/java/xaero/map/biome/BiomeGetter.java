// Stand-in for Xaero's World Map: xaero.map.biome.BiomeGetter (only the type is named by the mod).
package xaero.map.biome;

public class BiomeGetter {
}
