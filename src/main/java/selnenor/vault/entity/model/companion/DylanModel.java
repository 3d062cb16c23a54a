/*
 * Returns fixed dylan geometry, texture and animation ids for any PetEntity.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class DylanModel extends AnimatedGeoModel<PetEntity> {
    @Override
    public ResourceLocation getModelLocation(PetEntity entity) {
        // DylanPinkModel points at this same geometry and animation, so changes here reach both
        // pets.
        return VaultMod.id("geo/dylan.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(PetEntity entity) {
        // The texture is the only asset that differs between the two models.
        return VaultMod.id("textures/entity/companion/dylan.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(PetEntity entity) {
        return VaultMod.id("animations/dylan.animation.json");
    }
}
