/*
 * Returns fixed geometry, texture and animation ids for the dino pet and ignores the entity
 * argument.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class DinoModel extends AnimatedGeoModel<PetEntity> {
    @Override
    public ResourceLocation getModelLocation(PetEntity entity) {
        return VaultMod.id("geo/dino.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(PetEntity entity) {
        // The texture file is skallibomba.png rather than a dino-named file, so renaming assets
        // must keep this id in step.
        return VaultMod.id("textures/entity/skallibomba.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(PetEntity entity) {
        return VaultMod.id("animations/dino.animation.json");
    }
}
