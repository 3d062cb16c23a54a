// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.ItemEntityRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;

public class ItemEntityRenderer extends EntityRenderer<ItemEntity> {
    private final ItemRenderer itemRenderer;

    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        this.f_114477_ = 0.15F;
        this.f_114478_ = 0.75F;
    }

    @Override
    public void m_7392_(ItemEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // This stub draws a single copy with no bobbing, spinning or extra copies for larger
        // stacks, all of which vanilla applies.
        this.itemRenderer.m_174269_(entity.m_32055_(), ItemTransforms.TransformType.GROUND, packedLight,
                OverlayTexture.f_118083_, poseStack, buffer, entity.m_142049_());
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ItemEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
