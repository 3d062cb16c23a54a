/*
 * Draws the tier 3 look of PlasticSkeletonEntity with a PlasticSkeletonTier3Model baked from
 * T3_PLASTIC_SKELETON_CEL and passes 0.5F to MobRenderer. m_5478_ returns one constant texture for
 * every entity; which tier appears depends only on which of the three skeleton renderers draws the
 * entity.
 */
package selnenor.vault.entity.renderer.plastic;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.plastic.PlasticSkeletonEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.plastic.PlasticSkeletonTier3Model;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlasticSkeletonTier3Renderer extends MobRenderer<PlasticSkeletonEntity, PlasticSkeletonTier3Model> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/plastic/skeleton/skeleton_plastic_t3_cel.png");

    public PlasticSkeletonTier3Renderer(EntityRendererProvider.Context context) {
        super(context, new PlasticSkeletonTier3Model(context.m_174023_(ModModelLayers.T3_PLASTIC_SKELETON_CEL)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull PlasticSkeletonEntity entity) {
        return TEXTURE;
    }
}
