/*
 * Hands GeckoLib three fixed resource locations for the artifact boss. Each getter ignores the
 * entity passed in and returns a shared constant, so moving a file means editing only these
 * constants.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.ArtifactBossEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

/**
 * The artifact boss drawn by GeckoLib from its geometry, texture and animations. Every instance shares
 * the same three files.
 */
public class ArtifactBossModel extends AnimatedGeoModel<ArtifactBossEntity> {
    /**
     * Built once at class load; the getters return these same objects on every call, so nothing is
     * allocated per frame.
     */
    private static final ResourceLocation MODEL = VaultMod.id("geo/artifact_boss.geo.json");
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/artifact_boss.png");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/artifact_boss.animation.json");

    @Override
    public ResourceLocation getModelLocation(ArtifactBossEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureLocation(ArtifactBossEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(ArtifactBossEntity entity) {
        return ANIMATION;
    }
}
