/*
 * Renders the ghost Tommy mob with its own baked model and texture, drawn at fifteen-sixteenths of
 * the model's size with a shadow of radius 0.5.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.TommyEntity;
import selnenor.vault.entity.model.TommyModel;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class TommyEntityRenderer extends MobRenderer<TommyEntity, TommyModel> {

    public TommyEntityRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new TommyModel(renderManager.m_174023_(TommyModel.LAYER_LOCATION)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull TommyEntity entity) {
        return VaultMod.id("textures/entity/ghost_tommy.png");
    }

    @Override
    protected void m_7546_(@Nonnull TommyEntity entity, PoseStack matrixStack, float pTicks) {
        // The shadow radius is assigned again on every scale call, which keeps it at 0.5 no matter
        // what else changes it.
        this.f_114477_ = 0.5F;

        // 15/16 = 0.9375, shrinking the model by one sixteenth.
        float scale = 15f / 16f;
        matrixStack.m_85841_(scale, scale, scale);
    }
}
