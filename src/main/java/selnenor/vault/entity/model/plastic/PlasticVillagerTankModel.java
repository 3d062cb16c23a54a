/*
 * Points GeckoLib at one fixed geometry, texture and animation for the villager tank; all three
 * getters ignore their entity argument, so every instance looks and animates the same.
 */
package selnenor.vault.entity.model.plastic;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.plastic.PlasticVillagerTankEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class PlasticVillagerTankModel
    extends AnimatedGeoModel<PlasticVillagerTankEntity> {
    /**
     * All three paths resolve in the mod's namespace through VaultMod.id. Geometry and animation
     * use the cel_shaded name, while the texture sits under the plastic folder.
     */
    private static final ResourceLocation GEO = VaultMod.id("geo/cel_shaded_villager_tank.geo.json");
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/plastic/villager_tank/villager_tank.png");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/cel_shaded_villager_tank.animation.json");

    public ResourceLocation getModelLocation(PlasticVillagerTankEntity object) {
        return GEO;
    }

    public ResourceLocation getTextureLocation(PlasticVillagerTankEntity object) {
        return TEXTURE;
    }

    public ResourceLocation getAnimationFileLocation(PlasticVillagerTankEntity animatable) {
        return ANIMATION;
    }
}
