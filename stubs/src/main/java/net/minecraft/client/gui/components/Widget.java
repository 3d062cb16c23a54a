// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.Widget (only what the mod uses).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;

public interface Widget {
    void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick);
}
