// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.Gui (only what the mod uses).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;

public class Gui extends GuiComponent {
    protected final Minecraft f_92986_;
    private final ChatComponent chat;
    private final PlayerTabOverlay tabList;

    public Gui(Minecraft minecraft) {
        this.f_92986_ = minecraft;
        this.chat = new ChatComponent(minecraft);
        this.tabList = new PlayerTabOverlay(minecraft, this);
    }

    public ChatComponent m_93076_() {
        return this.chat;
    }

    public Font m_93082_() {
        return this.f_92986_.f_91062_;
    }

    public PlayerTabOverlay m_93088_() {
        return this.tabList;
    }

    public enum HeartType {
        CONTAINER(0, false),
        NORMAL(2, true),
        POISIONED(4, true),
        WITHERED(6, true),
        ABSORBING(8, false),
        FROZEN(9, false);

        private final int index;
        private final boolean canBlink;

        HeartType(int index, boolean canBlink) {
            this.index = index;
            this.canBlink = canBlink;
        }

        public int m_168734_(boolean halfHeart, boolean renderHighlight) {
            int i;
            if (this == CONTAINER) {
                i = renderHighlight ? 1 : 0;
            } else {
                int j = halfHeart ? 1 : 0;
                int k = this.canBlink && renderHighlight ? 2 : 0;
                i = j + k;
            }
            return 16 + (this.index * 2 + i) * 9;
        }
    }
}
