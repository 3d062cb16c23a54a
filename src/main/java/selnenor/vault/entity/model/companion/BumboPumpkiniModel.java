/*
 * Returns fixed bumbo_pumpkini geometry, texture and animation ids; the PetEntity argument does
 * not affect the result.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class BumboPumpkiniModel extends AnimatedGeoModel<PetEntity> {
    @Override
    public ResourceLocation getModelLocation(PetEntity object) {
        return VaultMod.id("geo/bumbo_pumpkini.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(PetEntity object) {
        // The texture is looked up under textures/entity/companion, not directly under
        // textures/entity as several other pet models do.
        return VaultMod.id("textures/entity/companion/bumbo_pumpkini.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
        return VaultMod.id("animations/bumbo_pumpkini.animation.json");
    }
}
