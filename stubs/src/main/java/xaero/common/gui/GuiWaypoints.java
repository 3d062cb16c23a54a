// Stand-in for Xaero's Minimap: xaero.common.gui.GuiWaypoints (only the type is named by the mod).
package xaero.common.gui;

public class GuiWaypoints {
}
