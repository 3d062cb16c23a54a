/*
 * Gives GeckoLib the geometry, texture and animation file for SkeletonGladiatorEntity as three
 * constant resource locations. Each getter ignores the entity passed in, so every gladiator shares
 * the same three resources.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.SkeletonGladiatorEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class SkeletonGladiatorModel extends AnimatedGeoModel<SkeletonGladiatorEntity> {

    /**
     * Built once at class load through VaultMod.id, so the getters below only return an existing
     * object and build nothing per call.
     */
    private static final ResourceLocation MODEL_RESOURCE = VaultMod.id("geo/skeleton_gladiator.geo.json");
    private static final ResourceLocation TEXTURE_RESOURCE = VaultMod.id("textures/entity/skeleton_gladiator.png");

    private static final ResourceLocation ANIMATION_RESOURCE = VaultMod.id("animations/skeleton_gladiator.animation.json");

    @Override
    public ResourceLocation getModelLocation(SkeletonGladiatorEntity object) {
        return MODEL_RESOURCE;
    }

    @Override
    public ResourceLocation getTextureLocation(SkeletonGladiatorEntity object) {
        return TEXTURE_RESOURCE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(SkeletonGladiatorEntity object) {
        return ANIMATION_RESOURCE;
    }

}
