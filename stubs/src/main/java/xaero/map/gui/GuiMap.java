// Stand-in for Xaero's World Map: xaero.map.gui.GuiMap (only the type is named by the mod).
package xaero.map.gui;

public class GuiMap {
}
