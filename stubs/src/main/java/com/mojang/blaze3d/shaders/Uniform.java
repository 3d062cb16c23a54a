// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.shaders.Uniform (only what the mod uses).
package com.mojang.blaze3d.shaders;

/**
 * Values are only stored in an array; nothing is uploaded to a shader.
 */
public class Uniform extends AbstractUniform {
    private final String name;
    private final float[] values = new float[4];

    public Uniform(String name) {
        this.name = name;
    }

    @Override
    public void m_5985_(float x) {
        this.values[0] = x;
    }

    @Override
    public void m_7971_(float x, float y) {
        this.values[0] = x;
        this.values[1] = y;
    }

    @Override
    public void m_5889_(float x, float y, float z) {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
    }

    @Override
    public void m_5805_(float x, float y, float z, float w) {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
        this.values[3] = w;
    }
}
