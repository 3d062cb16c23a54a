/*
 * Points GeckoLib at the death dancer's geometry, texture and animation files; all three getters
 * return constants and ignore the entity argument.
 */
package selnenor.vault.entity.model.greed.death;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.death.DeathDancerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class DeathDancerModel extends AnimatedGeoModel<DeathDancerEntity> {
    /**
     * These file names run the words together as deathdancer, unlike the acid_ names in the
     * sibling package, so a new asset has to follow this spelling.
     */
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/deathdancer.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/deathdancer.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/deathdancer.animation.json");

    @Override
    public ResourceLocation getModelLocation(DeathDancerEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(DeathDancerEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(DeathDancerEntity animatable) {
        return ANIMATION;
    }
}
