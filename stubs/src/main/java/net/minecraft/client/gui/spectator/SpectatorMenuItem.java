// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.spectator.SpectatorMenuItem (only what the mod uses).
package net.minecraft.client.gui.spectator;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;

public interface SpectatorMenuItem {
    void m_7608_(SpectatorMenu menu);

    Component m_7869_();

    void m_6252_(PoseStack poseStack, float shadeColor, int alpha);

    boolean m_7304_();
}
