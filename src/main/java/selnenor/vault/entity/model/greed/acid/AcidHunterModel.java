/*
 * Gives GeckoLib the model, skin and animation file locations for acid hunters; the entity
 * argument is never read, so the answer is fixed per class.
 */
package selnenor.vault.entity.model.greed.acid;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.acid.AcidHunterEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class AcidHunterModel extends AnimatedGeoModel<AcidHunterEntity> {
    /**
     * Created once as static constants and handed back by reference from each getter, so no new
     * ResourceLocation is made on any call.
     */
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/acid_hunter.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/acid_hunter.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/acid_hunter.animation.json");

    @Override
    public ResourceLocation getModelLocation(AcidHunterEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(AcidHunterEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(AcidHunterEntity animatable) {
        return ANIMATION;
    }
}
