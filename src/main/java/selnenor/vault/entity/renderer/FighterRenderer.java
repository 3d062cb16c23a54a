package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.entity.entity.FighterEntity;
import selnenor.vault.entity.model.FighterModel;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a fighter as a player: the model layer passed in picks the fighter's body (the tiered
 * fighter layers), the texture is the skin the fighter carries, and the fighter's size multiplier
 * scales the whole model.
 */
public class FighterRenderer extends HumanoidMobRenderer<FighterEntity, FighterModel<FighterEntity>> {

    public FighterRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context, new FighterModel<>(context.m_174023_(layer), false), 0.5F);
        this.m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_))));
    }

    @Override
    protected void m_7546_(@Nonnull FighterEntity entity, @Nonnull PoseStack poseStack, float partialTick) {
        super.m_7546_(entity, poseStack, partialTick);
        // A fighter of size multiplier 2 draws twice as large on every axis.
        float size = entity.getSizeMultiplier();
        poseStack.m_85841_(size, size, size);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull FighterEntity entity) {
        // Fighters without a skin of their own fall back to the default player skin.
        return entity.hasSkin() ? entity.getLocationSkin() : DefaultPlayerSkin.m_118626_();
    }
}
