// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.MobEffectTextureManager (only what the mod uses).
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    private final TextureAtlas atlas = new TextureAtlas(new ResourceLocation("textures/atlas/mob_effects.png"));

    public MobEffectTextureManager(TextureManager textureManager) {
        textureManager.m_118495_(new ResourceLocation("textures/atlas/mob_effects.png"), this.atlas);
    }

    public TextureAtlasSprite m_118732_(MobEffect effect) {
        return this.atlas.m_118316_(effect.getRegistryName());
    }
}
