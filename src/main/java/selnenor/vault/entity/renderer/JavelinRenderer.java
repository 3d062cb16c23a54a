/*
 * Draws the vessel's javelin only while it is in flight. m_7392_ turns the model toward its
 * heading using partial-tick yaw and pitch and scales it by 1.1. It then draws ScrappyJavelinModel
 * with an orange tint and passes on to the base renderer.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.attack.vessel.JavelinEntity;
import selnenor.vault.entity.model.ScrappyJavelinModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class JavelinRenderer extends EntityRenderer<JavelinEntity> {

    private static final ResourceLocation JAVELIN_TEXTURE = VaultMod.id("textures/entity/scrappy_javelin.png");

    private final ScrappyJavelinModel model;

    public JavelinRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0f; // No shadow
        this.model = new ScrappyJavelinModel(ctx.m_174023_(ScrappyJavelinModel.MODEL_LOCATION));
    }

    @Override
    public void m_7392_(JavelinEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Don't render once landed
        if (entity.hasLanded()) return;

        poseStack.m_85836_();

        // Rotate to face direction of travel
        float yaw = Mth.m_14179_(partialTicks, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
        // These are the same −90 yaw and +90 pitch offsets that FireballRenderer uses for its
        // ball.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(yaw - 90.0F));
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(pitch + 90.0F));

        // Scale
        float scale = 1.1F;
        poseStack.m_85841_(scale, scale, scale);

        // Render the javelin model with an orange tint
        VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110473_(JAVELIN_TEXTURE));

        // Orange tint
        float r = 1.0F;
        float g = 0.7F;
        float b = 0.3F;
        float alpha = 1.0F;

        // The incoming packedLight is passed through, so unlike the fireball's fixed light value,
        // the javelin is lit by its surroundings.
        this.model.m_7695_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, r, g, b, alpha);

        poseStack.m_85849_();

        // The base call runs after the matching pose call, outside the rotation and scale applied
        // above.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(JavelinEntity entity) {
        // The same constant feeds the buffer lookup above, so changing one without the other would
        // draw a texture that m_5478_ does not report.
        return JAVELIN_TEXTURE;
    }
}
