package selnenor.vault.core.vault.challenge.curse.renderer.context;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.task.renderer.context.RendererContext;

import lombok.Getter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ChallengeRenderContext extends RendererContext {

    @Getter
    private final Window window;
    private final PoseStack poseStack;

    /**
     * The window is kept as given and read on every size call, so the sizes follow it rather than
     * being fixed at construction.
     */
    public ChallengeRenderContext(PoseStack matrixStack, float partialTicks, Window window) {
        super(
                matrixStack,
                partialTicks,
                MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_()),
                Minecraft.m_91087_().f_91062_
        );
        this.window = window;
        this.poseStack = matrixStack;
    }

    public void push() {
        this.poseStack.m_85836_();
    }

    public void pop() {
        this.poseStack.m_85849_();
    }

    public void scale(float x, float y, float z) {
        this.poseStack.m_85841_(x, y, z);
    }

    /**
     * Draws a part (u, v, width, height) of the bound texture (textureWidth by textureHeight) at x,
     * y.
     */
    public void blit(int x, int y, int u, int v, int width, int height, int textureWidth, int textureHeight) {
        GuiComponent.m_93133_(this.poseStack, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    /**
     * Fills the box from (minX, minY) to (maxX, maxY) with the ARGB colour.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int argb) {
        GuiComponent.m_93172_(this.poseStack, minX, minY, maxX, maxY, argb);
    }

    /**
     * Binds the texture and returns the one bound before, so it can be put back.
     */
    public int setShaderTexture(ResourceLocation texture) {
        int previous = RenderSystem.m_157203_(0);
        RenderSystem.m_157456_(0, texture);
        return previous;
    }

    public void setShaderTexture(int textureId) {
        RenderSystem.m_157453_(0, textureId);
    }

    public void setShaderColor(float red, float green, float blue, float alpha) {
        RenderSystem.m_157429_(red, green, blue, alpha);
    }

    /**
     * Draws the text in the colour, centred on x when centered, with a shadow when shadow, and
     * (when front) in front of what was drawn before it.
     */
    public void renderText(Component text, float x, float y, boolean centered, boolean shadow, int color, boolean front) {
        Font font = Minecraft.m_91087_().f_91062_;
        float left = centered ? x - font.m_92852_(text) / 2.0F : x;

        if (front) {
            this.poseStack.m_85836_();
            this.poseStack.m_85837_(0.0D, 0.0D, 1.0D);
        }

        if (shadow) {
            font.m_92763_(this.poseStack, text, left, y, color);
        } else {
            font.m_92889_(this.poseStack, text, left, y, color);
        }

        if (front) {
            this.poseStack.m_85849_();
        }
    }

    public int getWidth() {
        return this.window.m_85445_();
    }

    public int getHeight() {
        return this.window.m_85446_();
    }
}
