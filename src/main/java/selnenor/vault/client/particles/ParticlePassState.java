/*
 * Static helpers that put render state back after a particle batch has been flushed mid-pass. The
 * texture overload runs the same sequence, then binds the given texture to slot 0.
 */
package selnenor.vault.client.particles;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ParticlePassState {
    private ParticlePassState() {
    }

    public static void restoreAfterBatchFlush(ResourceLocation particleTexture) {
        restoreAfterBatchFlush();
        // The bind comes after the shared restore so the caller's texture is the one left on slot
        // 0.
        RenderSystem.m_157456_(0, particleTexture);
    }

    public static void restoreAfterBatchFlush() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91063_.m_109154_().m_109896_();
        RenderSystem.m_157427_(GameRenderer::m_172829_);
        RenderSystem.m_69482_();
        RenderSystem.m_69458_(true);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
    }
}
