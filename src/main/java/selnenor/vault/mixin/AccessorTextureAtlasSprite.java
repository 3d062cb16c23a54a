/*
 * Mixin accessor that returns the array of native images a sprite holds as its main image data.
 */
package selnenor.vault.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureAtlasSprite.class)
public interface AccessorTextureAtlasSprite {
    @Accessor("mainImage")
    NativeImage[] getMainImage();
}
