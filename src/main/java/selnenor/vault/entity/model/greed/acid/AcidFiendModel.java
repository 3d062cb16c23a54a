/*
 * Maps the acid fiend entity to its GeckoLib geometry, texture and animation resources, returning
 * the same three constant locations whatever entity instance is asked about.
 */
package selnenor.vault.entity.model.greed.acid;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.acid.AcidFiendEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class AcidFiendModel extends AnimatedGeoModel<AcidFiendEntity> {
    /**
     * The three paths share the greed folder and the acid_fiend stem; each must match an asset
     * file name exactly, because this class does no check of its own.
     */
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/acid_fiend.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/acid_fiend.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/acid_fiend.animation.json");

    @Override
    public ResourceLocation getModelLocation(AcidFiendEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(AcidFiendEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(AcidFiendEntity animatable) {
        return ANIMATION;
    }
}
