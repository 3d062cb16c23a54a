// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.platform.NativeImage (only what the mod uses).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Pixels live in a Java int array in ABGR order instead of native memory, so close frees nothing,
 * the clear flag is ignored and the format is only recorded.
 */
public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public NativeImage(Format format, int width, int height, boolean clear) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("Could not load image");
        }
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = read.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
                image.pixels[y * image.width + x] = abgr;
            }
        }
        return image;
    }

    public Format m_85102_() {
        return this.format;
    }

    public int m_84982_() {
        return this.width;
    }

    public int m_85084_() {
        return this.height;
    }

    public int m_84985_(int x, int y) {
        return this.pixels[y * this.width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        this.pixels[y * this.width + x] = abgr;
    }

    public void m_84997_(int x, int y, int width, int height, int abgr) {
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                this.m_84988_(i, j, abgr);
            }
        }
    }

    @Override
    public void close() {
    }

    public enum Format {
        RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE
    }
}
