// Stand-in for Xaero's World Map: xaero.map.region.MapRegion (only the type is named by the mod).
package xaero.map.region;

public class MapRegion {
}
