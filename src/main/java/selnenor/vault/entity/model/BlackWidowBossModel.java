/*
 * Gives GeckoLib the geometry, texture and animation locations for the black widow boss. Each
 * getter disregards its entity argument and returns one static constant, so every widow looks and
 * animates the same.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.BlackWidowBossEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

/**
 * The black widow boss drawn by GeckoLib from its geometry, texture and animations. Every instance shares
 * the same three files.
 */
public class BlackWidowBossModel extends AnimatedGeoModel<BlackWidowBossEntity> {
    /**
     * Resolved once when the class loads; a path typed wrong here fails only when GeckoLib tries
     * to load the resource.
     */
    private static final ResourceLocation MODEL = VaultMod.id("geo/black_widow_boss.geo.json");
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/black_widow_boss.png");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/black_widow_boss.animation.json");

    @Override
    public ResourceLocation getModelLocation(BlackWidowBossEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureLocation(BlackWidowBossEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(BlackWidowBossEntity entity) {
        return ANIMATION;
    }
}
