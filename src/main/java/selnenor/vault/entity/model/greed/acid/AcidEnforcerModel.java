/*
 * Tells GeckoLib which geometry, texture and animation files draw an acid enforcer. Each lookup
 * ignores the entity passed in and returns one of three fixed locations, so all enforcers look and
 * animate alike.
 */
package selnenor.vault.entity.model.greed.acid;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.acid.AcidEnforcerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class AcidEnforcerModel extends AnimatedGeoModel<AcidEnforcerEntity> {
    /**
     * Built once at class load from paths under geo, textures/entity and animations; a renamed
     * asset file needs its string changed here.
     */
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/acid_enforcer.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/acid_enforcer.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/acid_enforcer.animation.json");

    @Override
    public ResourceLocation getModelLocation(AcidEnforcerEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(AcidEnforcerEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(AcidEnforcerEntity animatable) {
        return ANIMATION;
    }
}
