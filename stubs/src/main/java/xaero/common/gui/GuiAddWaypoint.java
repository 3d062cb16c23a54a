// Stand-in for Xaero's Minimap: xaero.common.gui.GuiAddWaypoint (only the type is named by the mod).
package xaero.common.gui;

public class GuiAddWaypoint {
}
