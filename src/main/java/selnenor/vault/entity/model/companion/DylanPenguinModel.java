/*
 * Returns the dylan_penguin geometry, texture and animation ids, each fixed and independent of the
 * entity passed in.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class DylanPenguinModel extends AnimatedGeoModel<PetEntity> {
	@Override
	public ResourceLocation getModelLocation(PetEntity object) {
		// Uses its own geometry file, not the dylan one shared by DylanModel and DylanPinkModel.
		return VaultMod.id("geo/dylan_penguin.geo.json");
	}

	@Override
	public ResourceLocation getTextureLocation(PetEntity object) {
		return VaultMod.id("textures/entity/dylan_penguin.png");
	}

	@Override
	public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
		return VaultMod.id("animations/dylan_penguin.animation.json");
	}

}
