// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.ChatComponent (only what the mod uses).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.Component;

public class ChatComponent extends GuiComponent {
    private final Minecraft minecraft;
    private final List<Component> allMessages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_93785_(Component message) {
        // Minecraft also logs and wraps the message; here it is only stored.
        this.allMessages.add(0, message);
        while (this.allMessages.size() > 100) {
            this.allMessages.remove(this.allMessages.size() - 1);
        }
    }

}
