/*
 * Gives GeckoLib fixed geometry, texture and animation locations for TheVesselEntity. The entity
 * argument of each getter is ignored, so every instance shares the same three resources.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.TheVesselEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class TheVesselModel extends AnimatedGeoModel<TheVesselEntity> {
    /**
     * MODEL and TEXTURE are public, unlike ANIMATION, so code outside this class can read those
     * two directly.
     */
    public static final ResourceLocation MODEL = VaultMod.id("geo/thevessel.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/thevessel.png");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/thevessel.animation.json");

    @Override
    public ResourceLocation getModelLocation(TheVesselEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureLocation(TheVesselEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(TheVesselEntity entity) {
        return ANIMATION;
    }
}
