// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.toasts.Toast (only what the mod uses).
package net.minecraft.client.gui.components.toasts;

import com.mojang.blaze3d.vertex.PoseStack;

public interface Toast {
    /** render: draws the toast and says whether it stays on screen. */
    Toast.Visibility m_7172_(PoseStack poseStack, ToastComponent toastComponent, long timeSinceLastVisible);

    enum Visibility {
        SHOW,
        HIDE
    }
}
