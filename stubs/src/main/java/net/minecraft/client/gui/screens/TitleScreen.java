// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.TitleScreen (only what the mod uses: the screen the
// game starts on, which mods add their buttons to as it is built).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.TranslatableComponent;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(new TranslatableComponent("narrator.screen.title"));
    }
}
