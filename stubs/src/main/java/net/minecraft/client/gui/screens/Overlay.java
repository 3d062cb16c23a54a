// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.Overlay (only what the mod uses).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.Widget;

public abstract class Overlay extends GuiComponent implements Widget {
}
