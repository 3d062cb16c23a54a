package selnenor.vault.init;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import selnenor.vault.VaultMod;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The mod's shaders, made the first time they are asked for: a position/texture shader that draws
 * in gray (GUI icons of locked things), and the item shader that draws GUI items in gray.
 */
@OnlyIn(Dist.CLIENT)
public class ModShaders {
    private static GrayscaleShader grayscalePositionTex;
    private static ShaderInstance guiItemGrayscale;

    public static GrayscaleShader getGrayscalePositionTexShader() {
        if (grayscalePositionTex == null) {
            grayscalePositionTex = new GrayscaleShader(new ShaderInstance(VaultMod.sId("grayscale_position_tex"), DefaultVertexFormat.f_85817_));
        }
        return grayscalePositionTex;
    }

    public static ShaderInstance getGuiItemGrayscale() {
        if (guiItemGrayscale == null) {
            guiItemGrayscale = new ShaderInstance(VaultMod.sId("gui_item_grayscale"), DefaultVertexFormat.f_85812_);
        }
        return guiItemGrayscale;
    }

    /**
     * A grayscale shader with its two settings: how far colours go to gray (0 none, 1 fully) and
     * how bright the result is. enable makes it the shader that draws next, with those settings.
     */
    public static class GrayscaleShader {
        private final ShaderInstance shader;
        private float grayscale = 1.0F;
        private float brightness = 1.0F;

        GrayscaleShader(ShaderInstance shader) {
            this.shader = shader;
        }

        public GrayscaleShader withGrayscale(float grayscale) {
            this.grayscale = grayscale;
            return this;
        }

        public GrayscaleShader withBrightness(float brightness) {
            this.brightness = brightness;
            return this;
        }

        public void enable() {
            AbstractUniform grayscaleUniform = this.shader.m_173356_("Grayscale");
            AbstractUniform brightnessUniform = this.shader.m_173356_("Brightness");
            grayscaleUniform.m_5985_(this.grayscale);
            brightnessUniform.m_5985_(this.brightness);
            RenderSystem.m_157427_(() -> this.shader);
        }
    }
}
