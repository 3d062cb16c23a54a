package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.entity.entity.FallingSootEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws falling soot as the block it carries, centred on the entity like a vanilla falling block.
 */
public class FallingSootRenderer extends EntityRenderer<FallingSootEntity> {

    public FallingSootRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.5F;
    }

    @Override
    public void m_7392_(FallingSootEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // Block models span 0..1 from their corner, so shift half a block to centre it.
        poseStack.m_85837_(-0.5D, 0.0D, -0.5D);
        Minecraft.m_91087_().m_91289_().m_110912_(entity.m_31980_(), poseStack, buffer, packedLight, OverlayTexture.f_118083_);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(FallingSootEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
