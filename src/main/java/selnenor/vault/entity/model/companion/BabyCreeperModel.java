/*
 * Points every PetEntity rendered with this model at the fixed baby_creeper geometry, texture and
 * animation ids; the argument is never consulted.
 */
package selnenor.vault.entity.model.companion;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class BabyCreeperModel extends AnimatedGeoModel<PetEntity> {

    @Override
    public ResourceLocation getModelLocation(PetEntity object) {
        return VaultMod.id("geo/baby_creeper.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(PetEntity object) {
        return VaultMod.id("textures/entity/baby_creeper.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(PetEntity animatable) {
        // The pog and golden baby creeper models reuse this same animation file.
        return VaultMod.id("animations/baby_creeper.animation.json");
    }
}
