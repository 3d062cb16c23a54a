/*
 * Draws PlasticBoltEntity as a FireballModel, baked once in the constructor and reused for every
 * bolt. Each frame m_7392_ skips bolts whose f_19797_ is still at most 1, rotates the model by
 * m_146908_ and by a value taken between f_19860_ and m_146909_, adds a spin that advances 25 per
 * step of f_19797_, applies a 0.35 factor and draws the model before handing off to the inherited
 * m_7392_.
 */
package selnenor.vault.entity.renderer.plastic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.plastic.PlasticBoltEntity;
import selnenor.vault.entity.model.FireballModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class PlasticBoltRenderer extends EntityRenderer<PlasticBoltEntity> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/artifact_boss_magic_attack.png");
    private static final float BOLT_SCALE = 0.35F;
    private static final float R = 0.6F;
    private static final float G = 0.9F;
    private static final float B = 1.0F;
    /**
     * Built once per renderer from FireballModel.MODEL_LOCATION and shared by all bolts it draws.
     */
    private final FireballModel model;

    public PlasticBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new FireballModel(context.m_174023_(FireballModel.MODEL_LOCATION));
    }

    @Override
    public void m_7392_(PlasticBoltEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // While f_19797_ is 0 or 1 nothing is drawn at all, not even the inherited part, because
        // the super call sits only in the else branch.
        if (entity.f_19797_ <= 1) {
            return;
        } else {
            poseStack.m_85836_();
            poseStack.m_85845_(Vector3f.f_122225_.m_122240_(entity.m_146908_() - 90.0F));
            poseStack.m_85845_(Vector3f.f_122227_.m_122240_(Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_()) + 90.0F));
            // Spin the bolt around its own axis as it ages
            poseStack.m_85845_(Vector3f.f_122225_.m_122240_(Mth.m_14179_(partialTicks, (float)(entity.f_19797_ - 1) * 25.0F, (float)entity.f_19797_ * 25.0F)));
            poseStack.m_85841_(0.35F, 0.35F, 0.35F);
            VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110473_(this.m_5478_(entity)));
            // Rendered at full brightness, tinted light blue and slightly translucent
            this.model.m_7695_(poseStack, vertexConsumer, 15728880, OverlayTexture.f_118083_, 0.6F, 0.9F, 1.0F, 0.85F);
            // Every transform above sits between m_85836_ and this call, and super.m_7392_ runs
            // only after it.
            poseStack.m_85849_();
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        }
    }

    @Override
    public ResourceLocation m_5478_(PlasticBoltEntity entity) {
        return TEXTURE;
    }
}
