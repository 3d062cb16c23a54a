// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.LivingEntityRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = Lists.newArrayList();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return this.f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return this.f_115290_;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        this.f_115290_.f_102609_ = entity.m_20159_();
        this.f_115290_.f_102610_ = entity.m_6162_();
        // This stub takes the raw yaw with no interpolation and zero head yaw and limb swing, so
        // models never turn their heads or animate walking, while vanilla interpolates body and
        // head rotation and reads the walk animation.
        float bodyRot = entity.m_146908_();
        float headYaw = 0.0F;
        float headPitch = entity.m_146909_();
        float bob = this.m_6930_(entity, partialTick);
        this.m_7523_(entity, poseStack, bob, bodyRot, partialTick);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        this.m_7546_(entity, poseStack, partialTick);
        poseStack.m_85837_(0.0D, -1.501F, 0.0D);
        float limbSwing = 0.0F;
        float limbSwingAmount = 0.0F;
        this.f_115290_.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
        this.f_115290_.m_6973_(entity, limbSwing, limbSwingAmount, bob, headYaw, headPitch);
        boolean visible = this.m_5933_(entity);
        // In this stub invisible entities always draw translucent at 0.15 alpha; vanilla does this
        // only when the local player can still see them, otherwise hides the body, and passes the
        // real glowing flag.
        RenderType renderType = this.m_7225_(entity, visible, !visible, false);
        if (renderType != null) {
            int overlay = m_115338_(entity, this.m_6931_(entity, partialTick));
            this.f_115290_.m_7695_(poseStack, buffer.m_6299_(renderType), packedLight, overlay, 1.0F, 1.0F, 1.0F, visible ? 1.0F : 0.15F);
        }
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : this.f_115291_) {
                layer.m_6494_(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, bob, headYaw, headPitch);
            }
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Nullable
    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = this.m_5478_(entity);
        if (translucent) {
            return RenderType.m_110473_(texture);
        }
        return bodyVisible ? this.f_115290_.m_103119_(texture) : null;
    }

    public static int m_115338_(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(whiteOverlayProgress), OverlayTexture.m_118096_(entity.f_20916_ > 0 || entity.f_20919_ > 0));
    }

    protected boolean m_5933_(T entity) {
        return !entity.m_20145_();
    }

    protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(180.0F - rotationYaw));
    }

    protected float m_6931_(T entity, float partialTick) {
        return 0.0F;
    }

    protected float m_6930_(T entity, float partialTick) {
        return (float) entity.f_19797_ + partialTick;
    }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
    }

    @Override
    protected boolean m_6512_(T entity) {
        return entity.m_8077_() && entity.m_20151_();
    }
}
