// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.vertex.BufferBuilder (only what the mod uses).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Each finished vertex is kept as twelve floats (position, colour, texture coordinates, normal)
 * instead of bytes laid out by the vertex format; the capacity is ignored, mode and format are
 * only stored, and overlay and light values are dropped.
 */
public class BufferBuilder implements VertexConsumer {
    private final List<float[]> vertices = new ArrayList<>();
    private float[] current = new float[12];
    private boolean building;
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private VertexFormat format = DefaultVertexFormat.f_85814_;
    private int[] defaultColor;

    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (this.building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices.clear();
    }

    public void m_85721_() {
        if (!this.building) {
            throw new IllegalStateException("Not building!");
        }
        this.building = false;
    }

    public boolean m_85732_() {
        return this.building;
    }

    public int m_85729_() {
        return this.vertices.size();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.current[0] = (float) x;
        this.current[1] = (float) y;
        this.current[2] = (float) z;
        if (this.defaultColor != null) {
            this.m_6122_(this.defaultColor[0], this.defaultColor[1], this.defaultColor[2], this.defaultColor[3]);
        }
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        this.current[3] = red;
        this.current[4] = green;
        this.current[5] = blue;
        this.current[6] = alpha;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.current[7] = u;
        this.current[8] = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        this.current[9] = x;
        this.current[10] = y;
        this.current[11] = z;
        return this;
    }

    @Override
    public void m_5752_() {
        this.vertices.add(this.current);
        this.current = new float[12];
    }

    @Override
    public void m_142461_(int red, int green, int blue, int alpha) {
        this.defaultColor = new int[]{red, green, blue, alpha};
    }

    @Override
    public void m_141991_() {
        this.defaultColor = null;
    }
}
