package selnenor.vault.mixin;

import selnenor.vault.core.vault.modifier.modifier.EntityEffectModifier;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gives every living entity's jump power to the air jumps, which build on the power a ground jump
 * gets.
 */
@Mixin({LivingEntity.class})
public abstract class MixinLivingEntity implements EntityEffectModifier.ILivingEntityAccessor {

   @Shadow
   protected abstract float m_6118_();

   @Override
   public double vaultGetJumpPower() {
      return this.m_6118_();
   }
}
