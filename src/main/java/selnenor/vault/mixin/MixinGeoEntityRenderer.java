/*
 * Scales living entities drawn by GeckoLib evenly on all three axes on the pose stack. The scale
 * is applied just after render pushes a pose, so it stays inside that pose and ends when the
 * matching pop restores the stack. The factor comes from the entity's ENTITY_SCALE capability,
 * interpolated by partial tick, but only while that data is activated. Otherwise it comes from the
 * value of the SIZE_SCALE attribute instance, or 1.0 when m_21051_ returns no instance.
 */
package selnenor.vault.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.entity.scale.EntityScaleData;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModCapabilities;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

@Mixin(value = GeoEntityRenderer.class, remap = false)
public class MixinGeoEntityRenderer<T extends LivingEntity & IAnimatable> {
   @Inject(
      method = {"render"},
      at = {
         @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V",
            shift = At.Shift.AFTER,
            remap = true
         )
      },
      remap = false
   )
   public void applyEntityScale(
      T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci
   ) {
      // Worked example: an activated capability that yields 1.5 draws the model at 1.5 times its
      // size. No capability and no attribute instance gives 1.0.
      float scale = entity.getCapability(ModCapabilities.ENTITY_SCALE)
            .filter(EntityScaleData::isActivated)
            .map(s -> s.getInterpolatedScale(partialTick))
            .orElseGet(
               () -> {
                  AttributeInstance attribute = entity.m_21051_(ModAttributes.SIZE_SCALE);
                  return attribute != null ? (float)attribute.m_22135_() : 1.0F;
               }
            );
      // A factor of exactly 1.0 would leave the pose unchanged, so the scale call is skipped.
      if (scale != 1.0F) {
         poseStack.m_85841_(scale, scale, scale);
      }
   }
}
