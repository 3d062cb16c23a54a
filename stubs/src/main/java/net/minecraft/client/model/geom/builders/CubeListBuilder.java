// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.geom.builders.CubeListBuilder (only what the mod uses).
package net.minecraft.client.model.geom.builders;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public CubeListBuilder m_171514_(int xTexOffs, int yTexOffs) {
        this.xTexOffs = xTexOffs;
        this.yTexOffs = yTexOffs;
        return this;
    }

    public CubeListBuilder m_171480_() {
        return this.m_171555_(true);
    }

    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        return this.m_171488_(x, y, z, width, height, depth, CubeDeformation.f_171458_);
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        this.cubes.add(new CubeDefinition(this.xTexOffs, this.yTexOffs, x, y, z, width, height, depth, grow, this.mirror));
        return this;
    }

    public List<CubeDefinition> m_171557_() {
        return ImmutableList.copyOf(this.cubes);
    }

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }
}
