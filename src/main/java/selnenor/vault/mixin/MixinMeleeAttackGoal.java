/*
 * Hooks the vanilla melee goal at two points: when its cooldown is reset, and whenever the squared
 * reach is asked for. Both read the mob held in f_25540_, so the scaling follows that mob's own
 * stats.
 */
package selnenor.vault.mixin;

import selnenor.vault.entity.MobAttackSpeed;
import selnenor.vault.entity.MobMeleeReach;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales the melee attack cooldown by the mob's attack speed and uses its reach for the attack range.
 */
@Mixin(MeleeAttackGoal.class)
public class MixinMeleeAttackGoal {

    @Shadow
    @Final
    protected PathfinderMob f_25540_;
    @Shadow
    private int f_25548_;

    /**
     * At RETURN vanilla has already written its cooldown. scaleDelay receives that value, and its
     * result overwrites it on every reset.
     */
    @Inject(method = "resetAttackCooldown",
            at = @At("RETURN")
    )
    private void scaleCooldownByAttackSpeed(CallbackInfo ci) {
        // Scales the Attack Cooldown (ticks) based
        // on the mob's Attack Speed
        this.f_25548_ = MobAttackSpeed.scaleDelay(this.f_25540_, this.f_25548_);
    }

    @Inject(method = "getAttackReachSqr",
            at = @At("HEAD"),
            cancellable = true
    )
    private void useReachAttribute(LivingEntity target, CallbackInfoReturnable<Double> cir) {
        // When squaredOf is empty, no value is set and the vanilla reach formula runs; otherwise
        // setting the value cancels it.
        MobMeleeReach.squaredOf(this.f_25540_)
                .ifPresent(cir::setReturnValue);
    }
}
