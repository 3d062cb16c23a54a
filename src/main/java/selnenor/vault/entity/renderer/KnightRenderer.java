/*
 * Hands drawing of the knight boss to GeckoLib's GeoEntityRenderer, using a KnightModel created in
 * the constructor. It overrides two hooks: the visibility check always passes, and the render type
 * is built from the texture location alone.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.boss.KnightEntity;
import selnenor.vault.entity.model.KnightModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class KnightRenderer extends GeoEntityRenderer<KnightEntity> {
    public KnightRenderer(EntityRendererProvider.Context context) {
        super(context, new KnightModel());
    }

    /**
     * Receives the frustum and camera coordinates but ignores them all and returns true, so the
     * knight is never skipped by this check, even when off screen.
     */
    @Override
    public boolean m_5523_(KnightEntity pLivingEntity, Frustum pCamera, double pCamX, double pCamY, double pCamZ) {
        return true;
    }

    /**
     * Only textureLocation is used, and the pose stack, buffers, light and partial tick are
     * ignored, so the render type depends solely on the texture passed in.
     */
    @Override
    public RenderType getRenderType(KnightEntity animatable, float partialTicks, PoseStack poseStack, @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, int packedLightIn, ResourceLocation textureLocation) {
        return RenderType.m_110458_(textureLocation);
    }
}
