/*
 * Answers per-pixel transparency questions for a drip texture in its own pixel space. Callers
 * convert atlas U and V with pixelsAcross and pixelsDown, take whole pixels, then ask
 * isTransparent. There are two backings: a live atlas sprite, and a precomputed coverage grid,
 * built either by merging loaded textures or as a single always-opaque cell, whose U and V run
 * from 0 to 1 across the grid itself.
 */
package selnenor.vault.client.render.drip;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A drip texture asked "is this pixel glowing?" in its own pixels, wherever it sits on whatever atlas. */
@OnlyIn(Dist.CLIENT)
interface DripTexels {

    int width();

    int height();

    /** Where atlas coordinate {@code u} lands within the texture, in pixels. */
    float pixelsAcross(float u);

    float pixelsDown(float v);

    /** Whether this pixel is transparent. */
    boolean isTransparent(int pixelX, int pixelY);

    /** The texels of an atlas sprite. */
    static DripTexels of(TextureAtlasSprite sprite) {
        return new DripTexels() {

            @Override
            public int width() {
                return sprite.m_118405_();
            }

            @Override
            public int height() {
                return sprite.m_118408_();
            }

            @Override
            public float pixelsAcross(float u) {
                // Maps u linearly from the sprite's U range onto its pixel width: a 16-pixel
                // sprite spanning U 0.25 to 0.5 turns u 0.3125 into 0.0625 / 0.25 * 16 = 4. A u
                // outside that range lands below 0 or past the width.
                return (u - sprite.m_118409_()) / (sprite.m_118410_() - sprite.m_118409_()) * sprite.m_118405_();
            }

            @Override
            public float pixelsDown(float v) {
                return (v - sprite.m_118411_()) / (sprite.m_118412_() - sprite.m_118411_()) * sprite.m_118408_();
            }

            @Override
            public boolean isTransparent(int pixelX, int pixelY) {
                return sprite.m_118371_(0, pixelX, pixelY);
            }
        };
    }

    /**
     * Loads each texture as a layer on one grid, sized to the largest layer: covered wherever any layer
     * has a non-transparent pixel.
     */
    static DripTexels opaqueWhereAnyIs(List<ResourceLocation> textures) throws IOException {
        // All images are loaded before sizing so the grid can take the largest width and height;
        // the finally closes every image already loaded, even when a later texture fails to open
        // or decode.
        List<NativeImage> layers = new ArrayList<>();
        try {
            for (ResourceLocation texture : textures) {
                try (Resource resource = Minecraft.m_91087_().m_91098_().m_142591_(texture)) {
                    layers.add(NativeImage.m_85058_(resource.m_6679_()));
                }
            }
            // With no textures both sides default to 1, giving one uncovered pixel that always
            // reads as transparent.
            int width = layers.stream().mapToInt(NativeImage::m_84982_).max().orElse(1);
            int height = layers.stream().mapToInt(NativeImage::m_85084_).max().orElse(1);
            BitSet covered = new BitSet(width * height);
            for (NativeImage layer : layers) markOpaquePixels(layer, width, height, covered);
            return onGrid(width, height, covered);
        } finally {
            layers.forEach(NativeImage::close);
        }
    }

    /** A single opaque texel covering everything. */
    static DripTexels everywhereOpaque() {
        BitSet covered = new BitSet(1);
        covered.set(0);
        return onGrid(1, 1, covered);
    }

    private static void markOpaquePixels(NativeImage layer, int width, int height, BitSet covered) {
        for (int y = 0; y < height; y++) {
            // Nearest-texel scaling by integer division: a 16-wide layer on a 32-wide grid samples
            // texel 5 * 16 / 32 = 2 for column 5, so smaller layers are stretched and larger ones
            // thinned.
            int sampleY = y * layer.m_85084_() / height;
            for (int x = 0; x < width; x++) {
                int sampleX = x * layer.m_84982_() / width;
                // Any non-zero alpha counts as opaque.
                if ((layer.m_84985_(sampleX, sampleY) >>> 24) != 0) covered.set(y * width + x);
            }
        }
    }

    private static DripTexels onGrid(int width, int height, BitSet covered) {
        return new DripTexels() {

            @Override
            public int width() {
                return width;
            }

            @Override
            public int height() {
                return height;
            }

            @Override
            public float pixelsAcross(float u) {
                // U and V span the whole grid from 0 to 1 here, not an atlas region, so u 0.5 on a
                // 16-wide grid is pixel 8.
                return u * width;
            }

            @Override
            public float pixelsDown(float v) {
                return v * height;
            }

            @Override
            public boolean isTransparent(int pixelX, int pixelY) {
                // Bits are stored row by row, one per pixel at index y * width + x, so callers
                // must keep both coordinates inside width and height.
                return !covered.get(pixelY * width + pixelX);
            }
        };
    }
}
