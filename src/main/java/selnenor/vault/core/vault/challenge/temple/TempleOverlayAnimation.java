/*
 * Shows a one-shot "Temple Activated" banner that fades out over a fixed number of ticks. onStart
 * arms it and resets the counter, onTick advances the counter until the duration runs out, and
 * onRender draws the centered text only while it is active.
 */
package selnenor.vault.core.vault.challenge.temple;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.client.gui.helper.LightmapHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class TempleOverlayAnimation {
    private static final int DURATION = 40;

    private boolean active;
    private int ticker;

    public void onStart() {
        this.active = true;
        this.ticker = 0;
    }

    public void onTick() {
        if (!this.active) {
            return;
        }

        // Stays active for ticker values 0 through 39 and turns off once it reaches 40.
        if (++this.ticker >= DURATION) {
            this.active = false;
        }
    }

    @OnlyIn(Dist.CLIENT)
    public void onRender(PoseStack poseStack, float partialTicks, Window window) {
        if (!this.active) {
            return;
        }

        var mc = Minecraft.m_91087_();
        var text = new TextComponent("Temple Activated");
        // Alpha goes into the top byte of an ARGB colour. Adding partialTicks smooths the fade
        // between ticks. For example, at ticker 20 it is (1 - 20/40) * 255 = 127.
        int opacity = (int) ((1f - (this.ticker + partialTicks) / DURATION) * 255) << 24;
        int width = window.m_85445_() / 2;

        Font font = mc.f_91062_;
        var buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());

        // The 0.6 scale is wrapped in a push/pop pair so it does not leak into later rendering.
        poseStack.m_85836_();
        poseStack.m_85841_(0.6f, 0.6f, 0.6f);

        // The x position is half the screen width divided by 0.6, so it is centered in scaled
        // coordinates, then shifted left by half the text width.
        font.m_92733_(
                text.m_7532_(),
                (width / 0.6f) - (font.m_92852_(text) / 2f),
                9,
                opacity | 0xFFFFFF,
                true,
                poseStack.m_85850_().m_85861_(),
                buffer,
                false,
                0,
                LightmapHelper.getPackedFullbrightCoords()
        );
        // Draws the text batched in this local buffer.
        buffer.m_109911_();

        poseStack.m_85849_();
    }
}
