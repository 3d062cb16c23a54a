/*
 * Changes drowned behaviour only where ServerVaults.isInVault holds for the entity's level: any
 * non-null target is accepted, swimming and navigation follow m_6142_() and m_20069_() alone, and
 * water travel uses a fixed acceleration with drag. Each injection runs at the method head and
 * cancels the vanilla body when it applies, so outside vaults the vanilla logic runs unchanged.
 */
package selnenor.vault.mixin;

import selnenor.vault.world.data.ServerVaults;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Drowned.class, remap = false)
public abstract class MixinDrowned extends Zombie {
    @Shadow
    @Final
    protected WaterBoundPathNavigation waterNavigation;

    @Shadow
    @Final
    protected GroundPathNavigation groundNavigation;

    @Shadow
    abstract boolean wantsToSwim();

    protected MixinDrowned(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    // Any non-null target is valid inside vaults
    @Inject(method = "okTarget(Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), cancellable = true)
    private void okTargetVaultOverride(@Nullable LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        // A null target falls through, leaving the decision to the vanilla okTarget.
        if (target == null) return;
        if (ServerVaults.isInVault(this.f_19853_)) {
            cir.setReturnValue(true);
        }
    }

    // Swim whenever aggressive and in water while in a vault
    @Inject(method = "updateSwimming()V", at = @At("HEAD"), cancellable = true)
    private void forceSwimmingInVaults(CallbackInfo ci) {
        if (!this.f_19853_.f_46443_) {
            if (ServerVaults.isInVault(this.f_19853_)) {
                boolean swim = this.m_6142_() && this.m_20069_();
                // Navigation and the swimming flag come from the same value, so a drowned that
                // leaves water or stops satisfying m_6142_() returns to groundNavigation on the
                // same tick.
                this.f_21344_ = swim ? this.waterNavigation : this.groundNavigation;
                this.m_20282_(swim);
                ci.cancel();
            }
        }
    }

    // Water movement for aggressive drowned in vaults
    @Inject(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true)
    private void travelVaultOverride(Vec3 travelVector, CallbackInfo ci) {
        if (this.m_6142_() && this.m_20069_() && ServerVaults.isInVault(this.f_19853_)) {
            this.m_19920_(0.01F, travelVector);
            this.m_6478_(MoverType.SELF, this.m_20184_());
            // Velocity is scaled by 0.9 after each move, so a speed of 1.0 decays to about 0.35
            // after ten ticks without added acceleration.
            this.m_20256_(this.m_20184_().m_82490_(0.9));
            ci.cancel();
        }
    }
}
