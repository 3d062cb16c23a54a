/*
 * Returns fixed penguin geometry, texture and animation ids; the entity argument is unused.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class PenguinModel extends AnimatedGeoModel<PetEntity> {
	@Override
	public ResourceLocation getModelLocation(PetEntity object) {
		// These assets are separate from the dylan_penguin files used by DylanPenguinModel.
		return VaultMod.id("geo/penguin.geo.json");
	}

	@Override
	public ResourceLocation getTextureLocation(PetEntity object) {
		return VaultMod.id("textures/entity/penguin.png");
	}

	@Override
	public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
		return VaultMod.id("animations/penguin.animation.json");
	}
}
