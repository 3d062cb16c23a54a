/*
 * Resolves the golem boss's geometry, texture and animation for GeckoLib. None of the getters
 * reads the entity; each returns a static constant shared by every golem.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.GolemBossEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

/**
 * The golem boss drawn by GeckoLib from its geometry, texture and animations. Every instance shares
 * the same three files.
 */
public class GolemBossModel extends AnimatedGeoModel<GolemBossEntity> {
    /**
     * Created once at class load. Renaming an asset requires changing only the matching constant
     * here.
     */
    private static final ResourceLocation MODEL = VaultMod.id("geo/golem_boss.geo.json");
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/golem_boss.png");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/golem_boss.animation.json");

    @Override
    public ResourceLocation getModelLocation(GolemBossEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureLocation(GolemBossEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(GolemBossEntity entity) {
        return ANIMATION;
    }
}
