package selnenor.vault.entity.renderer.plastic;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.plastic.PlasticSkeletonEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * The fourth plastic skeleton tier. Unlike tiers 1 to 3 it has no cel-shaded model of its own: it
 * uses the skeleton shape from the PLASTIC_SKELETON_TIER_4 layer and holds items like a vanilla
 * skeleton.
 */
public class PlasticSkeletonTier4Renderer extends HumanoidMobRenderer<PlasticSkeletonEntity, SkeletonModel<PlasticSkeletonEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/plastic/skeleton/skeleton_plastic_t4.png");

    public PlasticSkeletonTier4Renderer(EntityRendererProvider.Context context) {
        // 0.5 is the shadow radius, as for the other tiers.
        super(context, new SkeletonModel<>(context.m_174023_(ModModelLayers.PLASTIC_SKELETON_TIER_4)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull PlasticSkeletonEntity entity) {
        return TEXTURE;
    }
}
