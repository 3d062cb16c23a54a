// Stand-in for Xaero's Minimap: xaero.common.events.ModClientEvents (only the type is named by the mod).
package xaero.common.events;

public class ModClientEvents {
}
