package selnenor.vault.entity.renderer.elite;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * Renderer for the elite wither skeleton: the vanilla model shape from its own layer and the elite texture.
 */
public class EliteWitherSkeletonRenderer extends SkeletonRenderer {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/elite_wither_skeleton.png");

    public EliteWitherSkeletonRenderer(EntityRendererProvider.Context context) {
        // Skeleton model from the mod's ELITE_WITHER_SKELETON layer, with the vanilla skeleton armor layers.
        super(context, ModModelLayers.ELITE_WITHER_SKELETON, ModelLayers.f_171238_, ModelLayers.f_171239_);
    }

    @Override
    protected void m_7546_(@Nonnull AbstractSkeleton entity, @Nonnull PoseStack poseStack, float partialTick) {
        // Wither skeletons are drawn 1.2 times larger, as their vanilla counterpart.
        super.m_7546_(entity, poseStack, partialTick);
        poseStack.m_85841_(1.2F, 1.2F, 1.2F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull AbstractSkeleton entity) {
        return TEXTURE;
    }
}
