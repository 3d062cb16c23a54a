package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.init.ModShaders;

import java.util.function.Consumer;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Builds screen quads into the shared tesselator: {@link #draw} opens a buffer in the given
 * format, lets the caller add vertices, and uploads them. {@link #rect} is a small builder for
 * one axis-aligned quad (position, size, texture coordinates, colour).
 */
public class ScreenDrawHelper {

    public static void draw(VertexFormat.Mode mode, VertexFormat format, Consumer<BufferBuilder> fn) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(mode, format);
        fn.accept(buffer);
        buffer.m_85721_();
        BufferUploader.m_85761_(buffer);
    }

    /**
     * Textured quads with a colour per vertex, drawn with the matching shader.
     */
    public static void drawTexturedQuads(Consumer<BufferBuilder> fn) {
        RenderSystem.m_157427_(GameRenderer::m_172820_);
        draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, fn);
    }

    public static void coloredQuad(VertexConsumer buffer, Matrix4f pose, float x, float y, float z, float width, float height, int argb) {
        gradientQuad(buffer, pose, x, y, z, width, height, argb, argb, argb, argb);
    }

    /**
     * A quad with one colour per corner: top left, top right, bottom right, bottom left.
     */
    public static void gradientQuad(VertexConsumer buffer, Matrix4f pose, float x, float y, float z, float width, float height, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        buffer.m_85982_(pose, x, y + height, z).m_193479_(bottomLeft).m_5752_();
        buffer.m_85982_(pose, x + width, y + height, z).m_193479_(bottomRight).m_5752_();
        buffer.m_85982_(pose, x + width, y, z).m_193479_(topRight).m_5752_();
        buffer.m_85982_(pose, x, y, z).m_193479_(topLeft).m_5752_();
    }

    public static void texturedQuad(VertexConsumer buffer, Matrix4f pose, float x, float y, float z, float width, float height, float u0, float v0, float u1, float v1, int argb) {
        buffer.m_85982_(pose, x, y + height, z).m_193479_(argb).m_7421_(u0, v1).m_5752_();
        buffer.m_85982_(pose, x + width, y + height, z).m_193479_(argb).m_7421_(u1, v1).m_5752_();
        buffer.m_85982_(pose, x + width, y, z).m_193479_(argb).m_7421_(u1, v0).m_5752_();
        buffer.m_85982_(pose, x, y, z).m_193479_(argb).m_7421_(u0, v0).m_5752_();
    }

    /**
     * A one pixel high rule whose colour fades from transparent at both ends to the given alpha in
     * the middle.
     */
    public static void fadedRule(Matrix4f pose, float x, float y, float width, int rgb, float alpha) {
        int edge = rgb & 0xFFFFFF;
        int middle = (Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F) << 24) | edge;
        float half = width / 2.0F;
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buffer -> {
            gradientQuad(buffer, pose, x, y, 0.0F, half, 1.0F, edge, middle, middle, edge);
            gradientQuad(buffer, pose, x + half, y, 0.0F, half, 1.0F, middle, edge, edge, middle);
        });
    }

    /**
     * A ring one pixel wide around (centreX, centreY), its outer edge at the given radius, in one
     * colour; the number of segments grows with the radius.
     */
    public static void drawRing(PoseStack poseStack, int centreX, int centreY, float radius, int argb) {
        if (radius <= 0.0F || (argb >>> 24) == 0) {
            return;
        }
        Matrix4f pose = poseStack.m_85850_().m_85861_();
        float inner = Math.max(0.0F, radius - 1.0F);
        int segments = Math.max(16, Math.round(radius * 2.0F));
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buffer -> {
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0D * i / segments;
                double a1 = Math.PI * 2.0D * (i + 1) / segments;
                float c0 = (float) Math.cos(a0);
                float s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1);
                float s1 = (float) Math.sin(a1);
                buffer.m_85982_(pose, centreX + c0 * inner, centreY + s0 * inner, 0.0F).m_193479_(argb).m_5752_();
                buffer.m_85982_(pose, centreX + c1 * inner, centreY + s1 * inner, 0.0F).m_193479_(argb).m_5752_();
                buffer.m_85982_(pose, centreX + c1 * radius, centreY + s1 * radius, 0.0F).m_193479_(argb).m_5752_();
                buffer.m_85982_(pose, centreX + c0 * radius, centreY + s0 * radius, 0.0F).m_193479_(argb).m_5752_();
            }
        });
    }

    public static QuadBuilder rect(VertexConsumer buffer, PoseStack poseStack) {
        return new QuadBuilder(buffer, poseStack.m_85850_().m_85861_());
    }

    public static QuadBuilder rect(VertexConsumer buffer, Matrix4f pose) {
        return new QuadBuilder(buffer, pose);
    }

    public static QuadBuilder rect(VertexConsumer buffer, PoseStack poseStack, float width, float height) {
        return rect(buffer, poseStack).dim(width, height);
    }

    public static QuadBuilder rect(VertexConsumer buffer, PoseStack poseStack, float x, float y, float z, float width, float height) {
        return rect(buffer, poseStack).at(x, y).zLevel(z).dim(width, height);
    }

    /**
     * One quad. Defaults: at 0,0,0, size 0, the full texture (0..1) and opaque white.
     */
    public static class QuadBuilder {
        private final VertexConsumer buffer;
        private final Matrix4f pose;
        private float x;
        private float y;
        private float z;
        private float width;
        private float height;
        private float u0 = 0.0F;
        private float v0 = 0.0F;
        private float u1 = 1.0F;
        private float v1 = 1.0F;
        private int argb = 0xFFFFFFFF;

        private QuadBuilder(VertexConsumer buffer, Matrix4f pose) {
            this.buffer = buffer;
            this.pose = pose;
        }

        public QuadBuilder at(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public QuadBuilder zLevel(float z) {
            this.z = z;
            return this;
        }

        public QuadBuilder dim(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Texture coordinates as a start (u, v) and extent, in 0..1 units.
         */
        public QuadBuilder tex(float u, float v, float uWidth, float vHeight) {
            this.u0 = u;
            this.v0 = v;
            this.u1 = u + uWidth;
            this.v1 = v + vHeight;
            return this;
        }

        public QuadBuilder tex(TextureAtlasSprite sprite) {
            this.u0 = sprite.m_118409_();
            this.u1 = sprite.m_118410_();
            this.v0 = sprite.m_118411_();
            this.v1 = sprite.m_118412_();
            return this;
        }

        /**
         * A part of a texture given in pixels, on a texture of the given pixel size.
         */
        public QuadBuilder texTexturePart(float u, float v, float uWidth, float vHeight, float textureWidth, float textureHeight) {
            return this.tex(u / textureWidth, v / textureHeight, uWidth / textureWidth, vHeight / textureHeight);
        }

        /**
         * A part of a 256x256 texture given in pixels, as the game's own GUI sheets are laid out.
         */
        public QuadBuilder texVanilla(float u, float v, float uWidth, float vHeight) {
            return this.texTexturePart(u, v, uWidth, vHeight, 256.0F, 256.0F);
        }

        public QuadBuilder color(int argb) {
            this.argb = argb;
            return this;
        }

        public QuadBuilder color(float red, float green, float blue, float alpha) {
            this.argb = (Math.round(alpha * 255.0F) & 0xFF) << 24 | (Math.round(red * 255.0F) & 0xFF) << 16
                    | (Math.round(green * 255.0F) & 0xFF) << 8 | Math.round(blue * 255.0F) & 0xFF;
            return this;
        }

        /**
         * Adds the quad with texture coordinates and colour (position, colour, texture format).
         */
        public VertexConsumer draw() {
            texturedQuad(this.buffer, this.pose, this.x, this.y, this.z, this.width, this.height, this.u0, this.v0, this.u1, this.v1, this.argb);
            return this.buffer;
        }

        /**
         * Adds the quad with texture coordinates only (position, texture format) and makes the
         * grayscale shader, with the given grayscale share and brightness, the one it is drawn
         * with.
         */
        public VertexConsumer drawGrayscale(float grayscale, float brightness) {
            ModShaders.getGrayscalePositionTexShader().withGrayscale(grayscale).withBrightness(brightness).enable();
            this.buffer.m_85982_(this.pose, this.x, this.y + this.height, this.z).m_7421_(this.u0, this.v1).m_5752_();
            this.buffer.m_85982_(this.pose, this.x + this.width, this.y + this.height, this.z).m_7421_(this.u1, this.v1).m_5752_();
            this.buffer.m_85982_(this.pose, this.x + this.width, this.y, this.z).m_7421_(this.u1, this.v0).m_5752_();
            this.buffer.m_85982_(this.pose, this.x, this.y, this.z).m_7421_(this.u0, this.v0).m_5752_();
            return this.buffer;
        }

        /**
         * Adds the quad with colour only (position, colour format).
         */
        public VertexConsumer drawColored() {
            coloredQuad(this.buffer, this.pose, this.x, this.y, this.z, this.width, this.height, this.argb);
            return this.buffer;
        }
    }

}
