// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.geom.builders.CubeDefinition (only what the mod uses).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    private final float texU;
    private final float texV;
    private final float x;
    private final float y;
    private final float z;
    private final float width;
    private final float height;
    private final float depth;
    private final CubeDeformation grow;
    private final boolean mirror;

    CubeDefinition(float texU, float texV, float x, float y, float z, float width, float height, float depth,
                   CubeDeformation grow, boolean mirror) {
        this.texU = texU;
        this.texV = texV;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
        this.mirror = mirror;
    }

    /**
     * The texture size is passed on unscaled; the game's class multiplies it by a per-cube texture
     * scale, which is 1 for CubeListBuilder boxes.
     */
    public ModelPart.Cube m_171455_(int texWidth, int texHeight) {
        return new ModelPart.Cube((int) this.texU, (int) this.texV, this.x, this.y, this.z, this.width, this.height,
                this.depth, this.grow.f_171459_, this.grow.f_171460_, this.grow.f_171461_, this.mirror, texWidth, texHeight);
    }
}
