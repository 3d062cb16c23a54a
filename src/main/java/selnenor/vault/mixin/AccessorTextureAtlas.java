/*
 * Mixin accessor for the atlas's map from each texture resource location to its sprite, used for
 * lookups by name.
 */
package selnenor.vault.mixin;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureAtlas.class)
public interface AccessorTextureAtlas {
    @Accessor
    Map<ResourceLocation, TextureAtlasSprite> getTexturesByName();
}
