/*
 * Returns fixed bumbo_cactoni geometry, texture and animation ids for every PetEntity passed in.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class BumboCactoniModel extends AnimatedGeoModel<PetEntity> {
    @Override
    public ResourceLocation getModelLocation(PetEntity object) {
        // BumboCactoniGoldenModel shares this geometry and animation, so editing either file
        // changes both pets.
        return VaultMod.id("geo/bumbo_cactoni.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(PetEntity object) {
        // Only this texture path differs from the golden variant.
        return VaultMod.id("textures/entity/companion/bumbo_cactoni.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
        return VaultMod.id("animations/bumbo_cactoni.animation.json");
    }
}
