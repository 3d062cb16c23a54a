/*
 * Draws the acid orb as a plain model rather than through GeckoLib: the model is baked once in the
 * constructor from AcidOrbModel.LAYER_LOCATION, and each frame it is drawn untinted with a single
 * fixed texture.
 */
package selnenor.vault.entity.renderer.greed.acid;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.acid.AcidOrbEntity;
import selnenor.vault.entity.model.greed.acid.AcidOrbModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class AcidOrbRenderer extends EntityRenderer<AcidOrbEntity> {

    private final AcidOrbModel<AcidOrbEntity> model;

    public AcidOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new AcidOrbModel<>(context.m_174023_(AcidOrbModel.LAYER_LOCATION));
    }

    @Override
    public void m_7392_(AcidOrbEntity entity, float yaw, float partialTicks, PoseStack stack,
                       MultiBufferSource buffer, int light) {
        // The paired pose-stack calls bracket the draw; nothing is transformed between them, and
        // yaw and partialTicks go unused, so the model sits at the incoming pose.
        stack.m_85836_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(this.m_5478_(entity)));
        // Colour and alpha of 1.0 leave the texture unchanged.
        this.model.m_7695_(stack, vc, light, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        stack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(AcidOrbEntity entity) {
        return VaultMod.id("textures/entity/greed/acid_orb.png");
    }
}
