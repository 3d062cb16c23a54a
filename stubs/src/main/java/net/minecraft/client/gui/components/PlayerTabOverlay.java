// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.PlayerTabOverlay (only what the mod uses).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiComponent;

public class PlayerTabOverlay extends GuiComponent {
    private final Minecraft minecraft;
    private final Gui gui;
    public boolean f_94524_;

    public PlayerTabOverlay(Minecraft minecraft, Gui gui) {
        this.minecraft = minecraft;
        this.gui = gui;
    }

}
