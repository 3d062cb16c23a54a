/*
 * Supplies fixed resource ids for a baby creeper variant that has its own geometry and texture but
 * shares the baby_creeper animation.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class BabyCreeperPogModel extends AnimatedGeoModel<PetEntity> {

	@Override 
	public ResourceLocation getModelLocation(PetEntity object) {
		return VaultMod.id("geo/baby_creeper_pog.geo.json");
	}

	@Override
	public ResourceLocation getTextureLocation(PetEntity object) {
		return VaultMod.id("textures/entity/pog_baby_creeper.png");
	}

	@Override
	public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
		// Because the animation is borrowed from the plain baby creeper, edits to that file also
		// affect this variant.
		return VaultMod.id("animations/baby_creeper.animation.json");
	}
}
