/*
 * Adjusts ender man behaviour for the mod's own ender man subclasses and near ender anchors.
 * Particles from aiStep are dropped for OvergrownWoodmanEntity, and EliteEndermanEntity takes
 * damage through the plain Mob path. Both teleport methods fail whenever EnderAnchorTileEntity
 * finds an anchor around the relevant position.
 */
package selnenor.vault.mixin;

import selnenor.vault.block.entity.EnderAnchorTileEntity;
import selnenor.vault.entity.entity.elite.EliteEndermanEntity;
import selnenor.vault.entity.entity.overgrown_woodman.OvergrownWoodmanEntity;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderMan.class)
public abstract class MixinEnderman extends Mob {

    protected MixinEnderman(EntityType<? extends Mob> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Every addParticle call in aiStep is routed here; ender men that are not woodmen still get
     * their particles through level.m_7106_ with the same arguments.
     */
    @Redirect(method = "aiStep", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"))
    private void skipParticlesForOvergrownWoodman(Level level, ParticleOptions particleOptions, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        if (!((EnderMan)(Object)this instanceof OvergrownWoodmanEntity)) {
            level.m_7106_(particleOptions, x, y, z, xSpeed, ySpeed, zSpeed);
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void hurtEliteLikeAnyMob(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // super here is Mob's m_6469_, so elites skip EnderMan's own hurt logic entirely; other
        // ender men fall through to it.
        if (((EnderMan)(Object)this) instanceof EliteEndermanEntity) {
            cir.setReturnValue(super.m_6469_(source,amount));
        }
    }

    @Inject(method = "teleport()Z", at = @At("HEAD"), cancellable = true)
    private void preventTeleportNearEnderAnchor(CallbackInfoReturnable<Boolean> cir) {
        if (EnderAnchorTileEntity.hasEnderAnchorAround(this)) {
            // Returning false reports a failed teleport to the caller, so the ender man stays
            // where it is.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "teleportTowards", at = @At("HEAD"), cancellable = true)
    private void preventTeleportTowardsNearEnderAnchor(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // Blocked if either the ender man or its target is near an anchor; the target check uses
        // the target's m_142538_() and m_183503_(), not this entity's.
        if (EnderAnchorTileEntity.hasEnderAnchorAround(this) || EnderAnchorTileEntity.hasEnderAnchorAround(target.m_142538_(), target.m_183503_())) {
            cir.setReturnValue(false);
        }
    }
}
