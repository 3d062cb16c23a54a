package selnenor.vault.client.atlas;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Batches sprite quads from one texture atlas into a single position-colour-texture buffer, so
 * many icons can be drawn with one upload. A caller begins the batch, adds quads, sets the shader,
 * colour and atlas texture, and ends it, which uploads everything at once.
 */
public class AtlasBufferPosColorTex {
    private final BufferBuilder builder;

    public AtlasBufferPosColorTex(BufferBuilder builder) {
        this.builder = builder;
    }

    public BufferBuilder getBuilder() {
        return this.builder;
    }

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        this.builder.m_166779_(mode, format);
    }

    /**
     * Adds one quad of the given size at (x, y, z), tinted, showing the whole sprite; the corners
     * go bottom-left, bottom-right, top-right, top-left.
     */
    public void add(Matrix4f matrix, float x, float y, float z, float width, float height,
                    float red, float green, float blue, float alpha, TextureAtlasSprite sprite) {
        this.builder.m_85982_(matrix, x, y + height, z).m_85950_(red, green, blue, alpha).m_7421_(sprite.m_118409_(), sprite.m_118412_()).m_5752_();
        this.builder.m_85982_(matrix, x + width, y + height, z).m_85950_(red, green, blue, alpha).m_7421_(sprite.m_118410_(), sprite.m_118412_()).m_5752_();
        this.builder.m_85982_(matrix, x + width, y, z).m_85950_(red, green, blue, alpha).m_7421_(sprite.m_118410_(), sprite.m_118411_()).m_5752_();
        this.builder.m_85982_(matrix, x, y, z).m_85950_(red, green, blue, alpha).m_7421_(sprite.m_118409_(), sprite.m_118411_()).m_5752_();
    }

    /**
     * Ends the batch and uploads it; does nothing when no batch was begun.
     */
    public void end() {
        if (!this.builder.m_85732_()) {
            return;
        }
        this.builder.m_85721_();
        BufferUploader.m_85761_(this.builder);
    }
}
