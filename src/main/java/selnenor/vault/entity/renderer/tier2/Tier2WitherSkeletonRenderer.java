package selnenor.vault.entity.renderer.tier2;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * Renderer for the tier 2 wither skeleton mob: the vanilla model and layer, and one fixed texture.
 */
public class Tier2WitherSkeletonRenderer extends SkeletonRenderer {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tier2/tier2_wither_skeleton.png");

    public Tier2WitherSkeletonRenderer(EntityRendererProvider.Context context) {
        // Vanilla skeleton model and layer, with the vanilla skeleton armor layers.
        super(context, ModelLayers.f_171236_, ModelLayers.f_171238_, ModelLayers.f_171239_);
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
