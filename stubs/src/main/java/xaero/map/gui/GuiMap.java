// Stand-in for Xaero's World Map: xaero.map.gui.GuiMap (only the type is named by the mod; it is a screen).
package xaero.map.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GuiMap extends Screen {
    protected GuiMap(Component title) {
        super(title);
    }
}
