// Stand-in for Xaero's Minimap: xaero.common.minimap.write.MinimapWriter (only the type is named by the mod).
package xaero.common.minimap.write;

public class MinimapWriter {
}
