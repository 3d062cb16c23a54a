/*
 * Returns fixed raccoon geometry, texture and animation ids whatever PetEntity is supplied.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class RaccoonModel extends AnimatedGeoModel<PetEntity> {
	@Override
	public ResourceLocation getModelLocation(PetEntity object) {
		return VaultMod.id("geo/raccoon.geo.json");
	}

	@Override
	public ResourceLocation getTextureLocation(PetEntity object) {
		// The texture path leaves out the companion subfolder, unlike the cactoni, pumpkini,
		// carrot and dylan textures.
		return VaultMod.id("textures/entity/raccoon.png");
	}

	@Override
	public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
		return VaultMod.id("animations/raccoon.animation.json");
	}
}
