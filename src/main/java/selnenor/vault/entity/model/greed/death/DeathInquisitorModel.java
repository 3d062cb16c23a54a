/*
 * Gives GeckoLib the fixed resource locations used to draw and animate a death inquisitor; the
 * entity passed to each getter is not consulted.
 */
package selnenor.vault.entity.model.greed.death;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.death.DeathInquisitorEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class DeathInquisitorModel extends AnimatedGeoModel<DeathInquisitorEntity> {
    /**
     * Built once when the class loads and returned by reference, so every inquisitor shares these
     * three locations; a renamed file needs its string edited here.
     */
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/deathinquisitor.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/deathinquisitor.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/deathinquisitor.animation.json");

    @Override
    public ResourceLocation getModelLocation(DeathInquisitorEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(DeathInquisitorEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(DeathInquisitorEntity animatable) {
        return ANIMATION;
    }
}
