// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.texture.MissingTextureAtlasSprite (only what the mod uses).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite extends TextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = new ResourceLocation("missingno");

    private MissingTextureAtlasSprite(TextureAtlas atlas) {
        super(atlas, MISSING_TEXTURE_LOCATION, 16, 16);
    }

    public static ResourceLocation m_118071_() {
        return MISSING_TEXTURE_LOCATION;
    }
}
