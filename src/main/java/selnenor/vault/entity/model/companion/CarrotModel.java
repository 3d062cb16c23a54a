/*
 * Maps any PetEntity to the carrot geometry, texture and animation under fixed ids.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class CarrotModel extends AnimatedGeoModel<PetEntity> {
	@Override
	public ResourceLocation getModelLocation(PetEntity object) {
		return VaultMod.id("geo/carrot.geo.json");
	}

	@Override
	public ResourceLocation getTextureLocation(PetEntity object) {
		// The texture path includes the companion subfolder, so moving the asset means updating
		// this id.
		return VaultMod.id("textures/entity/companion/carrot.png");
	}

	@Override
	public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
		return VaultMod.id("animations/carrot.animation.json");
	}
}
