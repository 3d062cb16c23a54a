// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.ConfirmLinkScreen (only what the mod uses).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;

/**
 * This stub has only ConfirmScreen's yes and no buttons; the game also adds a copy button.
 */
public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;
    private final boolean showWarning;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, new TranslatableComponent(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"),
                new TextComponent(url), CommonComponents.f_130657_, CommonComponents.f_130658_);
        this.url = url;
        this.showWarning = !trusted;
    }

}
