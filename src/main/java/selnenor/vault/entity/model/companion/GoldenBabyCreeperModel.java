/*
 * Returns three constant resource ids and never reads the PetEntity it is given.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

/**
 * Uses the baby creeper geometry and animation with the golden
 * texture.
 */
public class GoldenBabyCreeperModel extends AnimatedGeoModel<PetEntity> {

    @Override
    public ResourceLocation getModelLocation(PetEntity object) {
        return VaultMod.id("geo/baby_creeper.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(PetEntity object) {
        // The file is named gold_baby_creeper, not golden_baby_creeper, and this id must match the
        // asset name exactly.
        return VaultMod.id("textures/entity/gold_baby_creeper.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
        // Editing this shared animation also changes BabyCreeperModel and BabyCreeperPogModel.
        return VaultMod.id("animations/baby_creeper.animation.json");
    }
}
