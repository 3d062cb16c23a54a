/*
 * Gives every falling skull the same three GeckoLib files, held in constants, and ignores the
 * entity passed to each lookup. The files cannot vary per skull.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.attack.gladiator.FallingSkullEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class FallingSkullModel extends AnimatedGeoModel<FallingSkullEntity> {

    private static final ResourceLocation MODEL = VaultMod.id("geo/falling_skull.geo.json");
    /**
     * The texture path is named for the skeleton gladiator, not falling_skull, unlike the geometry
     * and animation files.
     */
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/skeleton_gladiator.png");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/falling_skull.animation.json");

    @Override
    public ResourceLocation getModelLocation(FallingSkullEntity fallingSkullEntity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureLocation(FallingSkullEntity fallingSkullEntity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(FallingSkullEntity fallingSkullEntity) {
        return ANIMATION;
    }
}
