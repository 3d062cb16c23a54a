/*
 * Draws the parent renderer's model a second time with a render type fixed at construction,
 * ignoring the entity and every animation argument it receives.
 */
package selnenor.vault.entity.model.gloom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public class EyesLayer<T extends LivingEntity, M extends AgeableListModel<T>> extends RenderLayer<T, M> {

	private final RenderType renderType;

	public EyesLayer(RenderLayerParent<T, M> renderLayerParent, RenderType type) {
		super(renderLayerParent);
		this.renderType = type;
	}

	@Override
	public void m_6494_(PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight, T pLivingEntity, float pLimbSwing, float pLimbSwingAmount, float pPartialTicks, float pAgeInTicks, float pNetHeadYaw, float pHeadPitch) {
		VertexConsumer vertexconsumer = pBuffer.m_6299_(this.renderType);
		// Passes the constant 15728640 in place of pPackedLight, so the light at the entity has no
		// effect on this pass. It also uses the default overlay and colour factors of 1.0, leaving
		// the texture's colours and alpha as they are.
		this.m_117386_().m_7695_(pMatrixStack, vertexconsumer, 15728640, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
	}
}
