// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.ThrownItemRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ItemSupplier;

public class ThrownItemRenderer<T extends Entity & ItemSupplier> extends EntityRenderer<T> {
    private final ItemRenderer itemRenderer;
    private final float scale;
    private final boolean fullBright;

    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
        this.itemRenderer = context.m_174025_();
        this.scale = scale;
        this.fullBright = fullBright;
    }

    public ThrownItemRenderer(EntityRendererProvider.Context context) {
        this(context, 1.0F, false);
    }

    @Override
    protected int m_6086_(T entity, BlockPos pos) {
        return this.fullBright ? 15 : super.m_6086_(entity, pos);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85841_(this.scale, this.scale, this.scale);
        // Vanilla hides the item for its first two ticks when it is within 3.5 blocks of the
        // camera and adds a 180-degree Y turn here; this stub's dispatcher orientation never
        // changes, so the item does not face the camera.
        poseStack.m_85845_(this.f_114476_.m_114470_());
        this.itemRenderer.m_174269_(entity.m_7846_(), ItemTransforms.TransformType.GROUND, packedLight,
                OverlayTexture.f_118083_, poseStack, buffer, entity.m_142049_());
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        return TextureAtlas.f_118259_;
    }
}
