// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.texture.TextureAtlasSprite (only what the mod uses).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite implements AutoCloseable {
    private final TextureAtlas atlas;
    private final ResourceLocation name;
    private final int width;
    private final int height;
    protected final NativeImage[] mainImage;
    /**
     * These UVs always span the whole 0 to 1 range, unlike Minecraft, where they mark the sprite's
     * place in its atlas, so m_118367_(8) gives 0.5.
     */
    private final float u0 = 0.0F;
    private final float u1 = 1.0F;
    private final float v0 = 0.0F;
    private final float v1 = 1.0F;

    protected TextureAtlasSprite(TextureAtlas atlas, ResourceLocation name, int width, int height) {
        this.atlas = atlas;
        this.name = name;
        this.width = width;
        this.height = height;
        this.mainImage = new NativeImage[]{new NativeImage(width, height, false)};
    }

    public int m_118405_() {
        return this.width;
    }

    public int m_118408_() {
        return this.height;
    }

    public float m_118409_() {
        return this.u0;
    }

    public float m_118410_() {
        return this.u1;
    }

    public float m_118367_(double u) {
        float f = this.u1 - this.u0;
        return this.u0 + f * (float) u / 16.0F;
    }

    public float m_118411_() {
        return this.v0;
    }

    public float m_118412_() {
        return this.v1;
    }

    public float m_118393_(double v) {
        float f = this.v1 - this.v0;
        return this.v0 + f * (float) v / 16.0F;
    }

    public ResourceLocation m_118413_() {
        return this.name;
    }

    public TextureAtlas m_118414_() {
        return this.atlas;
    }

    public void m_118416_() {
    }

    /**
     * The frame argument is ignored and only the first image is read, where Minecraft offsets by
     * the animation frame.
     */
    public boolean m_118371_(int frame, int x, int y) {
        NativeImage image = this.mainImage[0];
        if (x < 0 || y < 0 || x >= image.m_84982_() || y >= image.m_85084_()) {
            return true;
        }
        return (image.m_84985_(x, y) >> 24 & 255) == 0;
    }

    @Override
    public void close() {
        for (NativeImage image : this.mainImage) {
            if (image != null) {
                image.close();
            }
        }
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{name='" + this.name + "', width=" + this.width + ", height=" + this.height + "}";
    }
}
