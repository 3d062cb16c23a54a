/*
 * Draws the falling skull through GeckoLib's IGeoRenderer path. m_7392_ lifts and scales the pose
 * by the entity's scale and adds a spin and a time-based wobble. It then looks up the geo model,
 * render colour and render type and hands them to render() before the base renderer runs. The
 * model provider is one static FallingSkullModel shared by every instance, and texture lookups
 * also go through it.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.entity.boss.attack.gladiator.FallingSkullEntity;
import selnenor.vault.entity.model.FallingSkullModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.core.util.Color;
import software.bernie.geckolib3.geo.render.built.GeoModel;
import software.bernie.geckolib3.model.provider.GeoModelProvider;
import software.bernie.geckolib3.renderers.geo.IGeoRenderer;

public class FallingSkullRenderer extends EntityRenderer<FallingSkullEntity> implements IGeoRenderer<FallingSkullEntity> {
    private static final FallingSkullModel modelProvider = new FallingSkullModel();
    private MultiBufferSource rtb;

    public FallingSkullRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager);
        this.f_114477_ = 0.3f;
    }

    public void m_7392_(FallingSkullEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        float scale = entity.getScale();
        // The lift is multiplied by scale itself, so a skull of scale 2 rises 0.5 before the scale
        // below is applied.
        poseStack.m_85837_(0.0, 0.25 * scale, 0.0);
        poseStack.m_85841_(scale, scale, scale);

        // Spin
        float spinAngle = entity.getSpinAngle();
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(spinAngle));

        // Wobble
        float wobble = (float) Math.sin((entity.f_19797_ + partialTick) * 0.3) * 5f;
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(wobble));
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(wobble * 0.5f));

        GeoModel model = modelProvider.getModel(modelProvider.getModelLocation(entity));
        Color renderColor = getRenderColor(entity, partialTick, poseStack, bufferSource, null, packedLight);
        RenderType renderType = getRenderType(entity, partialTick, poseStack, bufferSource, null, packedLight, m_5478_(entity));
        // Each 0–255 colour channel is divided by 255f, so 255 becomes 1.0 and 128 about 0.502.
        // The overlay comes from getPackedOverlay with uIn 0.
        render(model, entity, partialTick, renderType, poseStack, bufferSource, null, packedLight, getPackedOverlay(entity, 0),
                renderColor.getRed() / 255f, renderColor.getGreen() / 255f, renderColor.getBlue() / 255f, renderColor.getAlpha() / 255f);

        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Ignores entity; the result depends only on uIn and the fixed false flag.
     */
    public static int getPackedOverlay(Entity entity, float uIn) {
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(uIn), OverlayTexture.m_118096_(false));
    }

    public MultiBufferSource getCurrentRTB() {
        return this.rtb;
    }

    public GeoModelProvider getGeoModelProvider() {
        return modelProvider;
    }

    public void setCurrentRTB(MultiBufferSource bufferSource) {
        this.rtb = bufferSource;
    }

    public ResourceLocation m_5478_(FallingSkullEntity entity) {
        return modelProvider.getTextureLocation(entity);
    }

    /**
     * Casts without checking, so any object that is not a FallingSkullEntity throws
     * ClassCastException.
     */
    public ResourceLocation getTextureLocation(Object o) {
        return m_5478_((FallingSkullEntity) o);
    }
}
