/*
 * Draws the tier 1 look of PlasticSkeletonEntity: a PlasticSkeletonTier1Model baked from
 * T1_PLASTIC_SKELETON_CEL with a matching fixed texture, passing 0.5F to MobRenderer. The three
 * tier renderers take the same entity type and differ only in model, layer and texture, so the
 * tier shown depends on which renderer draws the entity.
 */
package selnenor.vault.entity.renderer.plastic;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.plastic.PlasticSkeletonEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.plastic.PlasticSkeletonTier1Model;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlasticSkeletonTier1Renderer extends MobRenderer<PlasticSkeletonEntity, PlasticSkeletonTier1Model> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/plastic/skeleton/skeleton_plastic_t1_cel.png");

    public PlasticSkeletonTier1Renderer(EntityRendererProvider.Context context) {
        super(context, new PlasticSkeletonTier1Model(context.m_174023_(ModModelLayers.T1_PLASTIC_SKELETON_CEL)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull PlasticSkeletonEntity entity) {
        return TEXTURE;
    }
}
