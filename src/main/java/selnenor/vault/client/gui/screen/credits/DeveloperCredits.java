/*
 * Shows a full-screen background image with the logo centred near the top, as an element screen.
 * The constructor sizes the screen and adds the logo element, and each render pass draws the
 * background before the elements are drawn on top.
 */
package selnenor.vault.client.gui.screen.credits;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class DeveloperCredits extends AbstractElementScreen {

    public DeveloperCredits() {
        super(new TextComponent("Developer Credits"), ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);
        // The GUI size matches the screen's current width and height.
        this.setGuiSize(Spatials.size(this.f_96543_, this.f_96544_));

        final double logoWidth = 128.0;
        // Logo size in GUI units, and the int casts below truncate the height to 27.
        final double logoHeight = 27.4424242424;

        // The x position is half the screen width minus 64, which centres the 128-wide logo, and
        // the logo sits 10 down from the top.
        this.addElement(new TextureAtlasElement<>(
                Spatials.positionXY((int) ((f_96543_ / 2) - (logoWidth / 2.0)), 10)
                        .size((int) logoWidth, (int) logoHeight),
                ScreenTextures.VAULT_HUNTERS_LOGO));
    }

    @Override
    public void m_6305_(@NotNull PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        final ResourceLocation backgroundTexture = VaultMod.id("textures/gui/title/bg.png");
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, backgroundTexture);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        // The whole 1920x1080 texture region is stretched over the full screen size, whatever its
        // aspect ratio.
        m_93160_(matrixStack, 0, 0, this.f_96543_, this.f_96544_,
                0.0f, 0.0f, 1920, 1080,
                1920, 1080);
        // The super call comes after the background, so the logo and other elements draw over it.
        super.m_6305_(matrixStack, mouseX, mouseY, partialTicks);
    }

    @Override
    protected boolean closesOnInventoryKey() {
        return false;
    }
}
