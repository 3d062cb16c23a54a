/*
 * Returns fixed GeckoLib resource locations for the acid priest, covering its geometry, texture
 * and animation, with no dependence on the particular priest being drawn.
 */
package selnenor.vault.entity.model.greed.acid;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.acid.AcidPriestEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class AcidPriestModel extends AnimatedGeoModel<AcidPriestEntity> {
    /**
     * Each constant is built once via VaultMod.id from a path string that must match the asset's
     * file name; a typo is not caught by this class.
     */
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/acid_priest.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/acid_priest.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/acid_priest.animation.json");

    @Override
    public ResourceLocation getModelLocation(AcidPriestEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(AcidPriestEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(AcidPriestEntity animatable) {
        return ANIMATION;
    }
}
