/*
 * Returns fixed geometry, texture and animation ids for the black cat pet, whichever PetEntity is
 * passed.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class BlackCatModel extends AnimatedGeoModel<PetEntity> {
	@Override
	public ResourceLocation getModelLocation(PetEntity object) {
		return VaultMod.id("geo/black_cat.geo.json");
	}

	@Override
	public ResourceLocation getTextureLocation(PetEntity object) {
		// Unlike the companion-folder textures used by some other pet models, this one sits
		// directly under textures/entity.
		return VaultMod.id("textures/entity/black_cat.png");
	}

	@Override
	public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
		return VaultMod.id("animations/black_cat.animation.json");
	}
}
