/*
 * Resolves the death guard's GeckoLib model, texture and animation to three constant locations,
 * identical for every guard instance since the getters never read their argument.
 */
package selnenor.vault.entity.model.greed.death;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.death.DeathGuardEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class DeathGuardModel extends AnimatedGeoModel<DeathGuardEntity> {
    /**
     * Paths follow the geo, textures/entity and animations folders under greed; the stem
     * deathguard must match each asset file name exactly.
     */
    public static final ResourceLocation GEO = VaultMod.id("geo/greed/deathguard.geo.json");
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/greed/deathguard.png");
    public static final ResourceLocation ANIMATION = VaultMod.id("animations/greed/deathguard.animation.json");

    @Override
    public ResourceLocation getModelLocation(DeathGuardEntity object) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureLocation(DeathGuardEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(DeathGuardEntity animatable) {
        return ANIMATION;
    }
}
