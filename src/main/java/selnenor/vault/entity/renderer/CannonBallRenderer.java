/*
 * Draws the cannon ball with a baked model and one fixed texture, inside a push/pop pair so the
 * caller's pose stack is left as it was.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.CannonBallEntity;
import selnenor.vault.entity.model.CannonBallModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CannonBallRenderer
    extends EntityRenderer<CannonBallEntity> {
    private final CannonBallModel model;

    public CannonBallRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The model is baked once per renderer from the layer registered at
        // CannonBallModel.MODEL_LOCATION and reused for every cannon ball this renderer draws.
        this.model = new CannonBallModel(context.m_174023_(CannonBallModel.MODEL_LOCATION));
    }

    public ResourceLocation m_5478_(CannonBallEntity cannonBallEntity) {
        // Builds a new location on every call. The render method calls this once per draw to
        // choose the model's render type.
        return VaultMod.id("textures/entity/cannonball.png");
    }

    /**
     * The base renderer's render method is never called here, so each frame draws only the model
     * with the light the caller supplied.
     */
    public void m_7392_(CannonBallEntity pEntity, float pEntityYaw, float pPartialTicks, PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight) {
        double i = Math.toRadians(pEntity.f_19797_ * 4 % 360);
        pMatrixStack.m_85836_();
        // White color multipliers, full alpha and no overlay draw the texture unchanged.
        this.model.m_7695_(pMatrixStack, pBuffer.m_6299_(this.model.m_103119_(this.m_5478_(pEntity))), pPackedLight, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        pMatrixStack.m_85849_();
    }
}
