/*
 * Draws the thrown toxic grenade with its own model, turned to match the entity's yaw and pitch
 * plus a roll that the entity reports for the current partial tick. The rotation pivots around the
 * middle of the hitbox rather than its base, and the pose push and pop around each draw keep these
 * transforms from leaking into other renders.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.ToxicGrenadeEntity;
import selnenor.vault.entity.model.ToxicGrenadeModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ToxicGrenadeRenderer extends EntityRenderer<ToxicGrenadeEntity> {

    private final ToxicGrenadeModel<ToxicGrenadeEntity> model;

    public ToxicGrenadeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The model is baked once here and reused for every grenade this renderer draws.
        this.model = new ToxicGrenadeModel<>(ctx.m_174023_(ToxicGrenadeModel.LAYER_LOCATION));
    }

    @Override
    public ResourceLocation m_5478_(ToxicGrenadeEntity entity) {
        return VaultMod.id("textures/entity/toxic_grenade.png");
    }

    @Override
    public void m_7392_(ToxicGrenadeEntity entity, float yaw, float partialTicks, PoseStack matrixStack, MultiBufferSource buffer, int packedLight) {
        matrixStack.m_85836_();

        // Half the hitbox height is the pivot, so the grenade spins around its centre instead of
        // swinging around its bottom.
        float centerOffset = entity.m_20206_() / 2.0f;
        matrixStack.m_85837_(0.0, centerOffset, 0.0);

        // Yaw is negated so the model turns the same way the entity faces.
        matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(-entity.m_146908_()));
        matrixStack.m_85845_(Vector3f.f_122223_.m_122240_(entity.m_146909_()));
        matrixStack.m_85845_(Vector3f.f_122227_.m_122240_(entity.getRoll(partialTicks)));

        // This undoes the lift to the pivot, so the model only turns about the centre and does not
        // end up displaced.
        matrixStack.m_85837_(0.0, -centerOffset, 0.0);
        // This lowers the model by one unit on top of the pivot shift and places it in the frame
        // its geometry is drawn in.
        matrixStack.m_85837_(0.0, -1.0, 0.0);

        VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110473_(m_5478_(entity)));
        // The white, fully opaque tint leaves the texture colours as they are, and the empty
        // overlay means no damage tint is shown.
        model.m_7695_(matrixStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);

        matrixStack.m_85849_();
    }
}
