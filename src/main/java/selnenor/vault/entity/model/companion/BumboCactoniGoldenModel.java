/*
 * Gives the golden cactoni pet the same geometry and animation as BumboCactoniModel and swaps only
 * the texture.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class BumboCactoniGoldenModel extends AnimatedGeoModel<PetEntity> {
    @Override
    public ResourceLocation getModelLocation(PetEntity object) {
        return VaultMod.id("geo/bumbo_cactoni.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(PetEntity object) {
        // The golden texture is painted onto the shared bumbo_cactoni geometry, so it follows that
        // geometry's layout.
        return VaultMod.id("textures/entity/companion/bumbo_cactoni_golden.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
        return VaultMod.id("animations/bumbo_cactoni.animation.json");
    }
}
