/*
 * Changes how mobs leap at a target. A mob with the CHILLED effect cannot start the goal. When the
 * leap starts, its velocity is scaled by the ratio of an attribute's current value to its base
 * value. If scaling applies, the hook sets the velocity itself and cancels, so the vanilla
 * setDeltaMovement call and the rest of start are skipped.
 */
package selnenor.vault.mixin;

import selnenor.vault.init.ModEffects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin({LeapAtTargetGoal.class})
public class MixinLeapAtTargetGoal {
   @Shadow
   @Final
   private Mob f_25488_;
   @Shadow
   @Final
   private float f_25490_;
   @Shadow
   private LivingEntity f_25489_;

   @Inject(
      method = {"canUse"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void preventLeapWhenFrozen(CallbackInfoReturnable<Boolean> cir) {
      // Returning false at HEAD stops the goal before any vanilla check runs.
      if (this.f_25488_.m_21023_(ModEffects.CHILLED)) {
         cir.setReturnValue(false);
      }
   }

   @Inject(
      method = {"start"},
      at = {@At(
   value = "INVOKE",
   target = "Lnet/minecraft/world/entity/Mob;setDeltaMovement(DDD)V"
)},
      locals = LocalCapture.CAPTURE_FAILHARD,
      cancellable = true
   )
   private void adjustLeapForSpeedAttributes(CallbackInfo ci, Vec3 vec3, Vec3 vec31) {
      // The multiplier stays 1.0 when the attribute instance is missing, its base is not positive,
      // or its current value equals its base.
      double speedMultiplier = 1.0;
      if (this.f_25488_.m_21051_(Attributes.f_22279_) != null) {
         double baseValue = this.f_25488_.m_21051_(Attributes.f_22279_).m_22115_();
         double currentValue = this.f_25488_.m_21133_(Attributes.f_22279_);
         if (baseValue > 0.0 && currentValue != baseValue) {
            speedMultiplier = currentValue / baseValue;
         }
      }

      // When m_20096_ is false, the ratio for the second attribute replaces the first ratio rather
      // than multiplying it. For example, a first ratio of 1.2 and a second ratio of 0.5 leave
      // 0.5.
      if (!this.f_25488_.m_20096_() && this.f_25488_.m_21051_(Attributes.f_22280_) != null) {
         double baseValue = this.f_25488_.m_21051_(Attributes.f_22280_).m_22115_();
         double currentValue = this.f_25488_.m_21133_(Attributes.f_22280_);
         if (baseValue > 0.0 && currentValue != baseValue) {
            speedMultiplier = currentValue / baseValue;
         }
      }

      // Worked example: vec31 x 0.4, z 0.2, f_25490_ 0.4 and a multiplier of 1.5 give a velocity
      // of (0.6, 0.6, 0.3). A multiplier of exactly 1.0 lets the vanilla call run unchanged.
      if (speedMultiplier != 1.0) {
         double modifiedX = vec31.f_82479_ * speedMultiplier;
         double modifiedZ = vec31.f_82481_ * speedMultiplier;
         float modifiedYd = this.f_25490_ * (float)speedMultiplier;
         this.f_25488_.m_20334_(modifiedX, modifiedYd, modifiedZ);
         ci.cancel();
      }
   }
}
