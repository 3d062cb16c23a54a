package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.util.ScreenProjection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a vanilla item tooltip at the GUI-space position of a point in the 3D world.
 * <p>
 * Renders through a persistent off-world {@link Screen} that is resized to the current GUI size
 * whenever it changes.
 */
@OnlyIn(Dist.CLIENT)
public final class WorldItemTooltip {

    /** Persistent off-world Screen used to draw the tooltip. */
    private static final TooltipCanvas CANVAS = new TooltipCanvas();

    private WorldItemTooltip() {
    }

    /** Draws {@code stack}'s tooltip at {@code anchor}'s projected screen position, if it has one. */
    public static void render(PoseStack poseStack, ItemStack stack, Vec3 anchor, int screenWidth, int screenHeight) {
        // An empty stack draws nothing.
        if (stack.m_41619_()) {
            return;
        }
        // Nothing is drawn when the anchor has no projected screen position.
        ScreenProjection.worldToGuiScreen(anchor).ifPresent(screenPosition -> {
            // The canvas is resized before drawing, so the tooltip is placed against the current
            // GUI size rather than a stale one.
            CANVAS.fitTo(screenWidth, screenHeight);
            // Projected coordinates are rounded to the nearest whole GUI pixel.
            CANVAS.renderTooltip(poseStack, CANVAS.m_96555_(stack), stack.m_150921_(),
                    Math.round(screenPosition.f_82470_), Math.round(screenPosition.f_82471_), stack);
        });
    }

    /** Persistent always-empty {@link Screen} subclass, only used to draw tooltips. */
    private static final class TooltipCanvas extends Screen {
        private TooltipCanvas() {
            super(TextComponent.f_131282_);
        }

        private void fitTo(int screenWidth, int screenHeight) {
            // The canvas is re-initialised only while f_96541_ is still null or when the size has
            // changed; otherwise the existing setup is reused.
            if (this.f_96541_ != null && this.f_96543_ == screenWidth && this.f_96544_ == screenHeight) {
                return;
            }
            this.m_6575_(Minecraft.m_91087_(), screenWidth, screenHeight);
        }
    }

}
