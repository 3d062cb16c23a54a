/*
 * Maps every pirate guardian tank to the same GeckoLib geometry, texture and animation files; each
 * getter returns its constant and ignores the entity passed in.
 */
package selnenor.vault.entity.model.tank;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.tank.PirateGuardianTankEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class PirateGuardianTankModel
    extends AnimatedGeoModel<PirateGuardianTankEntity> {
    /**
     * These locations are built once when the class loads and are shared by all instances, so
     * changing a path here changes it for every tank at once.
     */
    private static final ResourceLocation modelResource = VaultMod.id("geo/pirate_guardian_tank.geo.json");

    private static final ResourceLocation textureResource = VaultMod.id("textures/entity/tank/pirate_guardian.png");
    private static final ResourceLocation animationResource = VaultMod.id("animations/pirate_guardian_tank.animation.json");

    @Override
    public ResourceLocation getModelLocation(PirateGuardianTankEntity object) {
        return modelResource;
    }

    @Override
    public ResourceLocation getTextureLocation(PirateGuardianTankEntity object) {
        return textureResource;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(PirateGuardianTankEntity animatable) {
        return animationResource;
    }
}
