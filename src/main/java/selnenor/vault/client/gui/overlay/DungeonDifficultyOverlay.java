/*
 * Holds one line of text in static fields that show sets and hide or clear remove, and draws it
 * near the bottom of the screen while the player is in a vault level. Because the state is static,
 * the door passed to the last show call owns the display. render clears the line by itself once
 * the player is outside a vault level.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.core.vault.VaultUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public class DungeonDifficultyOverlay implements IIngameOverlay {
    private static Component display = TextComponent.f_131282_;
    private static boolean visible;
    @Nullable
    private static BlockPos activeDoor;

    public static void show(Component component, BlockPos doorPos) {
        display = component;
        activeDoor = doorPos;
        visible = true;
    }

    public static void hide(@Nullable BlockPos doorPos) {
        // A null doorPos clears whatever is shown, while a given position clears only when it
        // matches the recorded door. With no door recorded it does nothing, so a line shown with a
        // null door stays until clear.
        if (activeDoor != null && (doorPos == null || activeDoor.equals(doorPos))) {
            clear();
        }
    }

    public static void clear() {
        visible = false;
        display = TextComponent.f_131282_;
        activeDoor = null;
    }

    @Override
    public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int width, int height) {
        if (!visible)
            return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null) {
            return;
        }
        // An empty component is treated the same as hidden.
        if (display.getString().isEmpty()) {
            return;
        }
        if (!VaultUtils.isVaultLevel(minecraft.f_91074_.f_19853_))
        {
            hide(null);
            return;
        }

        Font font = minecraft.f_91062_;
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        int x = (screenWidth - font.m_92852_(display)) / 2;
        // Placed at a fixed 59 px above the bottom edge.
        int y = screenHeight - 59;

        TextColor styleColor = display.m_7383_().m_131135_();
        // The style colour carries RGB only, so 0xFF000000 is OR'd in below: 0x55FF55 draws as
        // 0xFF55FF55, and unstyled text is white.
        int color = styleColor != null ? styleColor.m_131265_() : 0xFFFFFF;

        poseStack.m_85836_();
        font.m_92763_(poseStack, display, x, y, 0xFF000000 | color);
        poseStack.m_85849_();
    }
}
