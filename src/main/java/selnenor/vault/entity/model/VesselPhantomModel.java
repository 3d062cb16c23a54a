/*
 * Tells GeckoLib where the geometry, texture and animation for VesselPhantomEntity live. Each
 * getter ignores its entity argument and returns a fixed constant, so every instance shares one
 * model, texture and animation file.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.attack.vessel.VesselPhantomEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class VesselPhantomModel extends AnimatedGeoModel<VesselPhantomEntity> {
    /**
     * All three paths name "thevessel" assets built with VaultMod.id.
     */
    private static final ResourceLocation MODEL = VaultMod.id("geo/thevessel.geo.json");
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/thevessel.png");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/thevessel.animation.json");

    @Override
    public ResourceLocation getModelLocation(VesselPhantomEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureLocation(VesselPhantomEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(VesselPhantomEntity entity) {
        return ANIMATION;
    }
}
