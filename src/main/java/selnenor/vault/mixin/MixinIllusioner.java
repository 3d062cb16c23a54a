/*
 * Changes how the illusioner behaves. Once its goals are registered, every goal at the blindness
 * spell's priority is removed. When it shoots inside a vault world, MobArrowDamage sets the
 * arrow's damage before the arrow enters the level. Arrows fired outside vaults are left
 * untouched.
 */
package selnenor.vault.mixin;

import selnenor.vault.entity.MobArrowDamage;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.SpellcasterIllager;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Illusioner.class)
public abstract class MixinIllusioner extends SpellcasterIllager {
   // priority of the IllusionerBlindnessSpellGoal
    @Unique
    private static final int BLINDNESS_SPELL_PRIORITY = 5;

    /**
     * This only satisfies the superclass constructor so the class compiles; the mixin itself is
     * never constructed.
     */
    protected MixinIllusioner(EntityType<? extends SpellcasterIllager> entityType, Level world) {
        super(entityType, world);
    }

    // this also removes other goals with the same priority, but that's only blindness spell, so it's kinda ok
    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void dropBlindnessSpell(CallbackInfo ci) {
        // This runs at TAIL, so vanilla has already added its goals; a goal added at priority 5
        // after this point would survive.
        this.f_21345_.m_148105_().removeIf(goal -> goal.m_26012_() == BLINDNESS_SPELL_PRIORITY);
    }

    @Redirect(method = "performRangedAttack",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean scaleArrowDamage(Level level, Entity entity) {
        // Entities that are not arrows, and arrows shot while ServerVaults.get(level) is empty,
        // pass straight through with no change.
        if (!ServerVaults.get(level).isEmpty() && entity instanceof AbstractArrow arrow) {
            MobArrowDamage.applyBowShot(((Illusioner) (Object) this), arrow);
        }
        // The entity is still handed to level.m_7967_, and its boolean result becomes the
        // redirected call's result.
        return level.m_7967_(entity);
    }
}
