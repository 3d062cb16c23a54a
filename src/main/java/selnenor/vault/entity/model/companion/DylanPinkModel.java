/*
 * Reuses the dylan geometry and animation and swaps in the dylan_pink texture, with no dependence
 * on the entity argument.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class DylanPinkModel extends AnimatedGeoModel<PetEntity> {
	@Override
	public ResourceLocation getModelLocation(PetEntity object) {
		return VaultMod.id("geo/dylan.geo.json");
	}

	@Override
	public ResourceLocation getTextureLocation(PetEntity object) {
		// The pink texture is applied to dylan.geo.json, so it follows that geometry's layout.
		return VaultMod.id("textures/entity/companion/dylan_pink.png");
	}

	@Override
	public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
		return VaultMod.id("animations/dylan.animation.json");
	}
}
