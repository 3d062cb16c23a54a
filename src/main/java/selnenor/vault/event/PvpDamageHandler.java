/*
 * Scales player-versus-player damage in two stages, both at lowest priority so they act on amounts
 * that other handlers have already adjusted. On hurt events a configured fraction of the damage is
 * removed. On damage events, the part of a hit above a cap tied to the defender's m_21233_ value
 * is scaled by an overflow multiplier. Both handlers skip hits whose m_7639_ entity is not a
 * player or is the defender, and run only while the defender's f_46443_ flag is false.
 */
package selnenor.vault.event;

import selnenor.vault.init.ModConfigs;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PvpDamageHandler {
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onPlayerHurtByPlayer(LivingHurtEvent event) {
      if (event.getEntityLiving() instanceof Player defender) {
         if (!defender.f_19853_.f_46443_) {
            if (event.getSource().m_7639_() instanceof Player attacker) {
               if (attacker == defender) {
                  return;
               }

               float damageReduction = ModConfigs.PVP_DAMAGE.damageReduction;
               // A reduction of 0.25 turns 8 damage into 8 * 0.75 = 6; zero or negative values
               // leave the amount untouched.
               if (damageReduction > 0.0F) {
                  event.setAmount(event.getAmount() * (1.0F - damageReduction));
               }
            }
         }
      }
   }

   @SubscribeEvent(
           priority = EventPriority.LOWEST
   )
   public static void onPlayerDamagedByPlayer(LivingDamageEvent event) {
      if (event.getEntityLiving() instanceof Player defender) {
         if (!defender.f_19853_.f_46443_) {
            if (event.getSource().m_7639_() instanceof Player attacker) {
               if (attacker == defender) {
                  return;
               }

               float damage = event.getAmount();
               float maxDamagePerHit = defender.m_21233_() * ModConfigs.PVP_DAMAGE.maxDamagePerHitPercent;
               // With a cap of 0.5 on 20 the limit is 10, so a 16-damage hit with multiplier 0.5
               // becomes 10 + 6 * 0.5 = 13; hits at or under the limit are not changed.
               if (damage > maxDamagePerHit) {
                  float excess = damage - maxDamagePerHit;
                  damage = maxDamagePerHit + excess * ModConfigs.PVP_DAMAGE.overflowDamageMultiplier;
                  event.setAmount(damage);
               }
            }
         }
      }
   }
}
