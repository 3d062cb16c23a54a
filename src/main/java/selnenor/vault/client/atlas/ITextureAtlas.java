package selnenor.vault.client.atlas;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * A texture atlas of the mod's GUI pictures: the location it is bound under and its sprites, each
 * looked up by its texture location.
 */
public interface ITextureAtlas {
    ResourceLocation getAtlasResourceLocation();

    TextureAtlasSprite getSprite(ResourceLocation sprite);
}
