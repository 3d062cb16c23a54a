// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.spectator.PlayerMenuItem (only what the mod uses).
package net.minecraft.client.gui.spectator;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

public class PlayerMenuItem implements SpectatorMenuItem {
    private final GameProfile profile;
    private final Component name;

    public PlayerMenuItem(GameProfile profile) {
        this.profile = profile;
        this.name = new TextComponent(profile.getName());
    }

    @Override
    public void m_7608_(SpectatorMenu menu) {
        // The teleport request goes to the server over the network; nothing to send here.
    }

    @Override
    public Component m_7869_() {
        return this.name;
    }

    @Override
    public void m_6252_(PoseStack poseStack, float shadeColor, int alpha) {
    }

    @Override
    public boolean m_7304_() {
        return true;
    }
}
