/*
 * 20x20 textured button that opens the supporters credits screen at the CHAMPION tier and shows a
 * "Rewards!" caption while hovered. Each render advances a frame counter that drives a periodic
 * horizontal wiggle. The wiggle is applied only when PatreonManager does not report the current
 * user as a patron. The pose stack is pushed before the shift and popped after all drawing, so the
 * offset does not leak into other widgets.
 */
package selnenor.vault.client.gui.component;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.SupportersCreditsScreen;
import selnenor.vault.www.patreon.PatreonManager;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

public class OpenSupportersButton extends Button {
    /**
     * Counts render calls, not game ticks, so the wiggle speed follows the frame rate.
     */
    private int ticks;

    public OpenSupportersButton(int x, int y) {
        super(x, y, 20, 20, TextComponent.f_131282_, OpenSupportersButton::click);
    }

    protected void m_7906_(PoseStack poseStack, Minecraft minecraft, int mouseX, int mouseY) {
    }

    public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        ++this.ticks;

        float offsetX = this.getOffsetX();

        poseStack.m_85836_();
        final String playerUuidStr = Minecraft.m_91087_().m_91094_().m_92545_();
        // A user id that fails to parse, or a lookup that throws, leaves the button unshifted.
        try {
            // Only non-supporters get the wiggle.
            if (!PatreonManager.getInstance().isUserPatreon(UUID.fromString(playerUuidStr)))
                poseStack.m_85837_(offsetX, 0, 0);
        } catch (Exception e) {
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, VaultMod.id("textures/gui/title/vh_button_rewards.png"));
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, this.f_93625_);
        // The texture holds two 20-pixel rows; image index 1 selects row 0 and index 2 selects row
        // 20.
        int yImage = this.m_7202_(this.m_198029_());
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_69482_();
        m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, (float)(yImage * 20 - 20), 20, 20, 20, 40);

        int fgColor = this.getFGColor();
        m_93215_(poseStack, font, m_6035_(), this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, fgColor | Mth.m_14167_(this.f_93625_ * 255.0F) << 24);

        if (this.m_198029_()) {
            // The caption sits 28 pixels right of the button's left edge, just past its 20-pixel
            // width.
            font.m_92750_(poseStack, "Rewards!", this.f_93620_ + 28, this.f_93621_ + 6, 0xFFFF9A10);
        }
        poseStack.m_85849_();
    }

    private float getOffsetX() {
        // In each 180-frame cycle the first 40 frames shake and the rest stay still.
        int cycleLength = 180;
        int shakeLength = 40;
        float maxDistance = 2f;
        float wiggleStrength = 0.75f;

        int t = this.ticks % cycleLength;
        float offsetX = 0.0f;

        // Amplitude shrinks linearly from 2 pixels; at t = 20 progress is 0.5, amplitude is 1.0,
        // and the offset is sin(15) ≈ 0.65 pixels.
        if (t < shakeLength) {
            float progress = (float) t / shakeLength;
            float amplitude = (1f - progress) * maxDistance;

            offsetX = (float) Math.sin(t * wiggleStrength) * amplitude;
        }
        return offsetX;
    }

    public static void click(Button button) {
        Minecraft.m_91087_().m_91152_(new SupportersCreditsScreen(PatreonTier.CHAMPION));
    }
}
