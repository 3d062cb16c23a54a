// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.block.model.BakedQuad (only what the mod uses).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] f_111298_;
    protected final int f_111299_;
    protected final Direction f_111300_;
    protected final TextureAtlasSprite f_111301_;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.f_111298_ = vertices;
        this.f_111299_ = tintIndex;
        this.f_111300_ = direction;
        this.f_111301_ = sprite;
        this.shade = shade;
    }

    public TextureAtlasSprite m_173410_() {
        return this.f_111301_;
    }

    public int[] m_111303_() {
        return this.f_111298_;
    }

    public boolean m_111304_() {
        return this.f_111299_ != -1;
    }

    public int m_111305_() {
        return this.f_111299_;
    }

    public Direction m_111306_() {
        return this.f_111300_;
    }

}
