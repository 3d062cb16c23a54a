// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.AgeableListModel (only what the mod uses).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    private final boolean scaleHead;
    private final float babyYHeadOffset;
    private final float babyZHeadOffset;
    private final float babyHeadScale;
    private final float babyBodyScale;
    private final float bodyYOffset;

    protected AgeableListModel(boolean scaleHead, float babyYHeadOffset, float babyZHeadOffset) {
        this(scaleHead, babyYHeadOffset, babyZHeadOffset, 2.0F, 2.0F, 24.0F);
    }

    protected AgeableListModel(boolean scaleHead, float babyYHeadOffset, float babyZHeadOffset, float babyHeadScale,
                               float babyBodyScale, float bodyYOffset) {
        this(RenderType::m_110458_, scaleHead, babyYHeadOffset, babyZHeadOffset, babyHeadScale, babyBodyScale, bodyYOffset);
    }

    protected AgeableListModel(Function<ResourceLocation, RenderType> renderType, boolean scaleHead, float babyYHeadOffset,
                               float babyZHeadOffset, float babyHeadScale, float babyBodyScale, float bodyYOffset) {
        super(renderType);
        this.scaleHead = scaleHead;
        this.babyYHeadOffset = babyYHeadOffset;
        this.babyZHeadOffset = babyZHeadOffset;
        this.babyHeadScale = babyHeadScale;
        this.babyBodyScale = babyBodyScale;
        this.bodyYOffset = bodyYOffset;
    }

    protected AgeableListModel() {
        this(false, 5.0F, 2.0F);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        if (this.f_102610_) {
            poseStack.m_85836_();
            if (this.scaleHead) {
                float scale = 1.5F / this.babyHeadScale;
                poseStack.m_85841_(scale, scale, scale);
            }
            poseStack.m_85837_(0.0D, this.babyYHeadOffset / 16.0F, this.babyZHeadOffset / 16.0F);
            for (ModelPart part : this.m_5607_()) {
                part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            }
            poseStack.m_85849_();
            poseStack.m_85836_();
            float scale = 1.0F / this.babyBodyScale;
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_85837_(0.0D, this.bodyYOffset / 16.0F, 0.0D);
            for (ModelPart part : this.m_5608_()) {
                part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            }
            poseStack.m_85849_();
        } else {
            for (ModelPart part : this.m_5607_()) {
                part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            }
            for (ModelPart part : this.m_5608_()) {
                part.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            }
        }
    }

    protected abstract Iterable<ModelPart> m_5607_();

    protected abstract Iterable<ModelPart> m_5608_();
}
