/*
 * Lets entities ignore attacks from players. The static checks return true only when the attacker,
 * or the damage source's m_7639_ entity, is a Player and the target implements this interface and
 * its isPlayerAttackIgnored returns true. Any other attacker or target gives false.
 */
package selnenor.vault.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public interface IPlayerAttackIgnore {
   boolean isPlayerAttackIgnored();

   static boolean isIgnoredByPlayerAttack(Entity attacker, Entity target) {
      return attacker instanceof Player && isIgnoredByPlayerAttack(target);
   }

   static boolean isIgnoredByPlayerAttack(DamageSource source, Entity target) {
      return source.m_7639_() instanceof Player && isIgnoredByPlayerAttack(target);
   }

   static boolean isIgnoredByPlayerAttack(Entity target) {
      return target instanceof IPlayerAttackIgnore && ((IPlayerAttackIgnore)target).isPlayerAttackIgnored();
   }
}
