// Stand-in for Minecraft 1.18.2: net.minecraft.client.particle.SpriteSet (only what the mod uses).
package net.minecraft.client.particle;

import java.util.Random;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    TextureAtlasSprite m_5819_(int age, int lifetime);

    TextureAtlasSprite m_7102_(Random random);
}
