/*
 * Supplies GeckoLib resources for acid pursuers, with one twist: the texture depends on the
 * entity, switching between the acid pursuer skin and a taxman skin, while geometry and animation
 * stay fixed.
 */
package selnenor.vault.entity.model.greed.acid;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.acid.AcidPursuerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class AcidPursuerModel extends AnimatedGeoModel<AcidPursuerEntity> {
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/acid_pursuer.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/acid_pursuer.png");
    /**
     * Shares the pursuer's geometry and animation, so this image has to fit the same model; its
     * file sits in greed without the acid_ prefix.
     */
    public static final ResourceLocation TAXMAN_TEXTURE = VaultMod.id("textures/entity/greed/greed_taxman.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/acid_pursuer.animation.json");

    @Override
    public ResourceLocation getModelLocation(AcidPursuerEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(AcidPursuerEntity object) {
        // The choice is made again on each lookup, so a pursuer whose isTaxman result changes is
        // drawn with the other texture next time.
        return textureFor(object);
    }

    /**
     * Taxman pursuers use the taxman texture instead of the acid pursuer one.
     */
    public static ResourceLocation textureFor(AcidPursuerEntity pursuer) {
        return pursuer.isTaxman() ? TAXMAN_TEXTURE : TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(AcidPursuerEntity animatable) {
        return ANIMATION;
    }
}
