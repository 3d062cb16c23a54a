/*
 * Maps the death knight entity to its geometry, texture and animation resources for GeckoLib,
 * always returning the same three constants.
 */
package selnenor.vault.entity.model.greed.death;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.death.DeathKnightEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class DeathKnightModel extends AnimatedGeoModel<DeathKnightEntity> {
    /**
     * No per-entity choice exists here: getTextureLocation hands back TEXTURE for every knight,
     * whatever its state, and the stem deathknight has no underscore.
     */
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/deathknight.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/deathknight.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/deathknight.animation.json");

    @Override
    public ResourceLocation getModelLocation(DeathKnightEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(DeathKnightEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(DeathKnightEntity animatable) {
        return ANIMATION;
    }
}
