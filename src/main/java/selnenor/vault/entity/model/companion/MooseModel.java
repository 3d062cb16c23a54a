/*
 * Maps every PetEntity to constant moose geometry, texture and animation ids.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class MooseModel extends AnimatedGeoModel<PetEntity> {
	@Override
	public ResourceLocation getModelLocation(PetEntity object) {
		// Each getter ignores its argument, so all moose pets render identically.
		return VaultMod.id("geo/moose.geo.json");
	}

	@Override
	public ResourceLocation getTextureLocation(PetEntity object) {
		// The texture is kept directly under textures/entity, not in the companion subfolder.
		return VaultMod.id("textures/entity/moose.png");
	}

	@Override
	public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
		return VaultMod.id("animations/moose.animation.json");
	}
}
