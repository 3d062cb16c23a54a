package selnenor.vault.core.vault.challenge.curse.renderer.context;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.task.renderer.context.RendererContext;

import lombok.Getter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ChallengeRenderContext extends RendererContext {

    @Getter
    private final Window window;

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
    }

    public int getWidth() {
        return this.window.m_85445_();
    }

    public int getHeight() {
        return this.window.m_85446_();
    }
}
