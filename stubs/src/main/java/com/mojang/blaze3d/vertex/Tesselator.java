// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.vertex.Tesselator (only what the mod uses).
package com.mojang.blaze3d.vertex;

/**
 * Ending here draws nothing; the builder is only stopped.
 */
public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(2097152);

    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    public BufferBuilder m_85915_() {
        return this.builder;
    }

    public void m_85914_() {
        this.builder.m_85721_();
        BufferUploader.m_85761_(this.builder);
    }
}
