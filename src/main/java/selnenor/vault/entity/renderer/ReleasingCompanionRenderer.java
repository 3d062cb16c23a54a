package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.ReleasingCompanionEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

/**
 * Renders a {@link ReleasingCompanionEntity}: the normal pet render, scaled by
 * {@link ReleasingCompanionEntity#getReleaseScale()} and shifted as it shrinks.
 */
public class ReleasingCompanionRenderer extends PetRenderer {

   public ReleasingCompanionRenderer(EntityRendererProvider.Context renderManager) {
      super(renderManager);
   }

   @Override
   public void render(PetEntity pet, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
      if (pet instanceof ReleasingCompanionEntity releasing) {
         // At scale 0.5 the render is raised 0.25 blocks and drawn at half size. Non-releasing
         // pets fall through unscaled.
         float scale = releasing.getReleaseScale();
         // The early return comes before the push, so the pose stack stays balanced.
         if (scale <= 0.01F) {
            return; // too small to see — draw nothing
         }

         // The push and pop wrap only the superclass render, so the shift and scale end with this
         // pet.
         poseStack.m_85836_();
         // Raise the render by half of the lost scale while it shrinks.
         poseStack.m_85837_(0.0, (1.0F - scale) * 0.5, 0.0);
         poseStack.m_85841_(scale, scale, scale);

         super.render(pet, entityYaw, partialTicks, poseStack, buffer, packedLight);

         poseStack.m_85849_();
      } else {
         super.render(pet, entityYaw, partialTicks, poseStack, buffer, packedLight);
      }
   }

   @Override
   public void m_7392_(Entity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
      this.render((PetEntity)entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
   }
}
