package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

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

    public static void coloredQuad(BufferBuilder buffer, Matrix4f pose, float x, float y, float z, float width, float height, int argb) {
        gradientQuad(buffer, pose, x, y, z, width, height, argb, argb, argb, argb);
    }

    /**
     * A quad with one colour per corner: top left, top right, bottom right, bottom left.
     */
    public static void gradientQuad(BufferBuilder buffer, Matrix4f pose, float x, float y, float z, float width, float height, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        buffer.m_85982_(pose, x, y + height, z).m_193479_(bottomLeft).m_5752_();
        buffer.m_85982_(pose, x + width, y + height, z).m_193479_(bottomRight).m_5752_();
        buffer.m_85982_(pose, x + width, y, z).m_193479_(topRight).m_5752_();
        buffer.m_85982_(pose, x, y, z).m_193479_(topLeft).m_5752_();
    }

    public static void texturedQuad(BufferBuilder buffer, Matrix4f pose, float x, float y, float z, float width, float height, float u0, float v0, float u1, float v1, int argb) {
        buffer.m_85982_(pose, x, y + height, z).m_193479_(argb).m_7421_(u0, v1).m_5752_();
        buffer.m_85982_(pose, x + width, y + height, z).m_193479_(argb).m_7421_(u1, v1).m_5752_();
        buffer.m_85982_(pose, x + width, y, z).m_193479_(argb).m_7421_(u1, v0).m_5752_();
        buffer.m_85982_(pose, x, y, z).m_193479_(argb).m_7421_(u0, v0).m_5752_();
    }

    public static QuadBuilder rect(BufferBuilder buffer, PoseStack poseStack) {
        return new QuadBuilder(buffer, poseStack.m_85850_().m_85861_());
    }

    public static QuadBuilder rect(BufferBuilder buffer, Matrix4f pose) {
        return new QuadBuilder(buffer, pose);
    }

    public static QuadBuilder rect(BufferBuilder buffer, PoseStack poseStack, float width, float height) {
        return rect(buffer, poseStack).dim(width, height);
    }

    public static QuadBuilder rect(BufferBuilder buffer, PoseStack poseStack, float x, float y, float z, float width, float height) {
        return rect(buffer, poseStack).at(x, y).zLevel(z).dim(width, height);
    }

    /**
     * One quad. Defaults: at 0,0,0, size 0, the full texture (0..1) and opaque white.
     */
    public static class QuadBuilder {
        private final BufferBuilder buffer;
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

        private QuadBuilder(BufferBuilder buffer, Matrix4f pose) {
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
        public BufferBuilder draw() {
            texturedQuad(this.buffer, this.pose, this.x, this.y, this.z, this.width, this.height, this.u0, this.v0, this.u1, this.v1, this.argb);
            return this.buffer;
        }

        /**
         * Adds the quad with colour only (position, colour format).
         */
        public BufferBuilder drawColored() {
            coloredQuad(this.buffer, this.pose, this.x, this.y, this.z, this.width, this.height, this.argb);
            return this.buffer;
        }
    }

}
