/*
 * Draws pet entities with a GeckoLib model and enlarges each pet according to its companion level,
 * except for pets of the LEGEND series. render applies the scale to the pose stack first and then
 * hands that same stack to the superclass render, so the model is drawn at the scaled size only
 * because of this order.
 */
package selnenor.vault.entity.renderer.companion;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.item.CompanionSeries;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib3.model.AnimatedGeoModel;
import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class LevelScaledPetRenderer extends GeoEntityRenderer<PetEntity> {
    public LevelScaledPetRenderer(EntityRendererProvider.Context context, AnimatedGeoModel<PetEntity> animatedGeoModel) {
        super(context, animatedGeoModel);
        // Assigned after the superclass constructor has run, so 0.4F replaces any value the
        // superclass set for f_114477_.
        this.f_114477_ = 0.4F;
    }

    @Override
    public void render(PetEntity entity, float entityYaw, float partialTick, PoseStack matrixStack, MultiBufferSource buffer, int packedLight) {
        this.applyLevelScale(entity, matrixStack);
        super.render(entity, entityYaw, partialTick, matrixStack, buffer, packedLight);
    }

    @Override
    public boolean shouldShowName(PetEntity entity) {
        // The name shows only when f_114359_ of f_114476_ is this exact entity, compared by
        // reference, and the superclass check also passes.
        return this.f_114476_.f_114359_ == entity && super.shouldShowName(entity);
    }

    protected void applyLevelScale(PetEntity pet, PoseStack stack) {
        // The LEGEND check comes before the level is read, so legend pets always keep the model's
        // own size.
        if(pet.getPetSeries() == CompanionSeries.LEGEND)
            return; // Legend pets are not scaled by level
        int level = pet.getCompanionLevel();
        // Each level above 1 adds one percent. Level 1 gives 1.0, level 11 gives 1.1 and level 101
        // gives 2.0, while a level of 0 gives 0.99 and shrinks the pet.
        float s = 1 + ((level - 1) * 0.01F);
        stack.m_85841_(s, s, s);
    }
}
