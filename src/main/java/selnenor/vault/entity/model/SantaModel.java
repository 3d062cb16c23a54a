/*
 * Gives GeckoLib fixed resource locations for the Santa entity's geometry, texture and animation
 * file, each built once through VaultMod.id. All three getters ignore their entity argument, so
 * every SantaEntity gets the same three resources.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.SantaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class SantaModel extends AnimatedGeoModel<SantaEntity> {
    /**
     * These three constants are created once, when the class loads, and each getter returns the
     * same object on every call.
     */
    private static final ResourceLocation MODEL_LOCATION = VaultMod.id("geo/santa.geo.json");
    private static final ResourceLocation TEXTURE_LOCATION = VaultMod.id("textures/entity/santa.png");
    private static final ResourceLocation ANIMATION_FILE = VaultMod.id("animations/santa.animation.json");

    @Override
    public ResourceLocation getModelLocation(SantaEntity object) {
        return MODEL_LOCATION;
    }

    @Override
    public ResourceLocation getTextureLocation(SantaEntity object) {
        return TEXTURE_LOCATION;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(SantaEntity entity) {
        return ANIMATION_FILE;
    }
}
