/*
 * Points GeckoLib at the boogieman geometry, texture and animation files. The type parameter is
 * the general VaultBossEntity, so any vault boss given this model is drawn with these three files.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.VaultBossEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

/**
 * The Boogieman boss, drawn by GeckoLib from its geometry, texture and animations.
 */
public class BoogiemanBossModel extends AnimatedGeoModel<VaultBossEntity> {

    /**
     * All three locations are static and ignore the entity, so per-boss variation must come from
     * elsewhere than this model.
     */
    private static final ResourceLocation MODEL = VaultMod.id("geo/boogieman_boss.geo.json");
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/boogieman_boss.png");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/boogieman_boss.animation.json");

    @Override
    public ResourceLocation getModelLocation(VaultBossEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureLocation(VaultBossEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(VaultBossEntity entity) {
        return ANIMATION;
    }
}
