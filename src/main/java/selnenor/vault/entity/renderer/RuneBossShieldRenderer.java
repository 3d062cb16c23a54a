/*
 * Draws the rune boss shield as a plain entity model with a single fixed texture. It has no shadow
 * and no animation framework. Each frame it lowers the model by one block, orients it by the
 * interpolated yaw and pitch plus an optional roll, and draws it inside a push/pop pair so the
 * transforms don't leak.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.RuneBossShieldEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.RuneBossShieldModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class RuneBossShieldRenderer extends EntityRenderer<RuneBossShieldEntity> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/shielded.png");
    private final RuneBossShieldModel model;

    public RuneBossShieldRenderer(EntityRendererProvider.Context pContext) {
        super(pContext);
        model = new RuneBossShieldModel(pContext.m_174023_(ModModelLayers.RUNE_BOSS_SHIELD));
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(RuneBossShieldEntity pEntity, float pEntityYaw, float pPartialTicks, PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight) {
        pMatrixStack.m_85836_();
        pMatrixStack.m_85837_(0, -1, 0);

        // Both angles are blended using pPartialTicks between an older rotation field and the
        // entity's current rotation. Yaw goes through a different Mth helper than pitch.
        float yaw = Mth.m_14189_(pPartialTicks, pEntity.f_19859_, pEntity.m_146908_());
        float pitch = Mth.m_14179_(pPartialTicks, pEntity.f_19860_, pEntity.m_146909_());
        float roll = pEntity.getRoll(pPartialTicks);

        // The rotations are applied in a fixed order: yaw, then pitch, then roll, and changing
        // that order changes the final orientation. Yaw is mirrored as 180 - yaw, so a yaw of 30
        // rotates the model by 150.
        pMatrixStack.m_85845_(Vector3f.f_122225_.m_122240_(180 - yaw));
        pMatrixStack.m_85845_(Vector3f.f_122223_.m_122240_(pitch));
        // The roll rotation is skipped when roll is exactly 0.
        if (roll != 0) pMatrixStack.m_85845_(Vector3f.f_122227_.m_122240_(roll));

        VertexConsumer vertexConsumer = pBuffer.m_6299_(RenderType.m_110473_(m_5478_(pEntity)));
        // The model is drawn with full white color and full alpha, so the texture shows untinted.
        model.m_7695_(pMatrixStack, vertexConsumer, pPackedLight, OverlayTexture.f_118083_, 1, 1, 1, 1);

        pMatrixStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(RuneBossShieldEntity pEntity) {
        return TEXTURE;
    }
}
