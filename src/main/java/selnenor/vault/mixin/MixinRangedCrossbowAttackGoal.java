/*
 * Adjusts the crossbow attack goal for vault play. After construction it may replace the stored
 * radius f_25808_ with a value taken from the mob's level. On each tick it rescales f_25810_
 * through MobAttackSpeed right after vanilla first writes attackDelay.
 */
package selnenor.vault.mixin;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.MobAttackSpeed;

import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RangedCrossbowAttackGoal.class)
public class MixinRangedCrossbowAttackGoal<T extends Monster & RangedAttackMob & CrossbowAttackMob> {
    @Shadow @Mutable @Final private float f_25808_;
    @Shadow @Final private Monster f_25805_;
    @Shadow private int f_25810_;

    @Inject(method = "<init>", at = @At("RETURN"))
    public void init(T pMob, double pSpeedModifier, float pAttackRadius, CallbackInfo ci) {
        // This runs at constructor RETURN, so the vanilla value is already set and is kept when
        // VaultUtils gives an empty Optional; @Mutable lets the final field be reassigned here.
        this.f_25808_ = VaultUtils.getRangedAttackRadiusSqr(pMob.f_19853_).orElse(this.f_25808_);
    }

    @Inject(method = "tick", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/ai/goal/RangedCrossbowAttackGoal;attackDelay:I", opcode = Opcodes.PUTFIELD, ordinal = 0, shift = At.Shift.AFTER))
    private void scaleDelayAfterCharging(CallbackInfo ci) {
        // Only the first attackDelay write in tick (ordinal 0) is followed; the new delay depends
        // on the mob f_25805_.
        this.f_25810_ = MobAttackSpeed.scaleDelay(this.f_25805_, this.f_25810_);
    }
}
