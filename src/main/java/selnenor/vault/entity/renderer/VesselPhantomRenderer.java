/*
 * GeckoLib renderer for the vessel phantom. It draws the VesselPhantomModel at one and a half
 * times its width and height, using a render type derived only from the texture.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.boss.attack.vessel.VesselPhantomEntity;
import selnenor.vault.entity.model.VesselPhantomModel;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class VesselPhantomRenderer extends GeoEntityRenderer<VesselPhantomEntity> {
    public VesselPhantomRenderer(EntityRendererProvider.Context context) {
        super(context, new VesselPhantomModel());
        // Both factors are 1.5, so the model is drawn half again as wide and half again as tall.
        this.widthScale = 1.5f;
        this.heightScale = 1.5f;
    }

    @Override
    public RenderType getRenderType(VesselPhantomEntity animatable, float partialTicks, PoseStack stack, @Nullable MultiBufferSource renderTypeBuffer, @Nullable VertexConsumer vertexBuilder, int packedLightIn, ResourceLocation textureLocation) {
        // Only textureLocation affects the result; the buffer, vertex builder and other arguments
        // are ignored here.
        return RenderType.m_110473_(textureLocation);
    }
}
