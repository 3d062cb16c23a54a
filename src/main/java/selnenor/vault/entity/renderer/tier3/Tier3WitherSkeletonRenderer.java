package selnenor.vault.entity.renderer.tier3;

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
 * Renderer for the tier 3 wither skeleton mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier3WitherSkeletonRenderer extends SkeletonRenderer {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tier3/tier3_wither_skeleton.png");

    public Tier3WitherSkeletonRenderer(EntityRendererProvider.Context context) {
        // Skeleton model from the mod's T3_WITHER_SKELETON layer, with the vanilla skeleton armor layers.
        super(context, ModModelLayers.T3_WITHER_SKELETON, ModelLayers.f_171238_, ModelLayers.f_171239_);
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
