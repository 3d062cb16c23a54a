// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.spectator.SpectatorMenu (only what the mod uses).
package net.minecraft.client.gui.spectator;

import java.util.ArrayList;
import java.util.List;

public class SpectatorMenu {
    private final List<SpectatorMenuItem> items = new ArrayList<>();
    private int selectedSlot = -1;

}
