/*
 * Changes skeleton arrow attacks and weapon goal upkeep. The arrow spawned in performRangedAttack
 * is intercepted so MobArrowDamage can adjust it when the level has vault data. reassessWeaponGoal
 * is skipped entirely whenever m_21224_() reports true.
 */
package selnenor.vault.mixin;

import selnenor.vault.entity.MobArrowDamage;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSkeleton.class)
public abstract class MixinAbstractSkeletonEntity extends Monster {

    protected MixinAbstractSkeletonEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    @Shadow
    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);

    /**
     * Replaces the spawn call in performRangedAttack; its boolean result is passed back, so
     * vanilla sees the same outcome it would have got.
     */
    @Redirect(
            method = "performRangedAttack", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    public boolean applySkeletonDamage(Level level, Entity entity) {
        // With no vault for this level, the arrow is spawned untouched.
        if(ServerVaults.get(level).isEmpty())
            return level.m_7967_(entity);


        // Damage is applied before the spawn, so the arrow enters the world already changed; the
        // cast assumes the spawned entity is an AbstractArrow.
        MobArrowDamage.applyBowShot((AbstractSkeleton)(Object)this, (AbstractArrow) entity);

        return level.m_7967_(entity);
    }

    @Inject(method = "Lnet/minecraft/world/entity/monster/AbstractSkeleton;reassessWeaponGoal()V", at = @At("HEAD"), cancellable = true)
    public void doNotReassesWhenDead(CallbackInfo ci) {
        if (m_21224_()) {
            ci.cancel();
        }
    }
}
