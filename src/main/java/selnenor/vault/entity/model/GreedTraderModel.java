/*
 * Returns fixed GeckoLib geometry, texture and animation paths for every greed trader, all under
 * greed subfolders, and never reads the entity argument.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.GreedTraderEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class GreedTraderModel extends AnimatedGeoModel<GreedTraderEntity> {

    /**
     * These constants are public and static, so other code can read them without a model instance.
     */
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/greed_trader.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/greed_trader.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/greed_trader.animation.json");

    @Override
    public ResourceLocation getModelLocation(GreedTraderEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(GreedTraderEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(GreedTraderEntity animatable) {
        return ANIMATION;
    }
}
