/*
 * Feeds final damage data to VaultDamageHelper and to training dummies. Critical hits are flagged
 * on the target when the hit resolves as critical, and each final damage amount is then recorded
 * as a damage number. For a TrainingDummyEntity it is also recorded as a hit on that dummy. Lowest
 * priority means both see the values after other handlers have changed them.
 */
package selnenor.vault.event;

import selnenor.vault.entity.dummy.TrainingDummyEntity;
import selnenor.vault.util.VaultDamageHelper;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ServerDamageEventHandler {
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onCriticalHit(CriticalHitEvent event) {
      // An explicit ALLOW forces a crit, DEFAULT defers to the vanilla critical check, and DENY
      // never counts.
      boolean critical = event.getResult() == Event.Result.ALLOW || event.getResult() == Event.Result.DEFAULT && event.isVanillaCritical();
      if (critical) {
         VaultDamageHelper.markCriticalHit(event.getTarget());
      }
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onEntityDamage(LivingDamageEvent event) {
      VaultDamageHelper.recordDamageNumber(event.getEntityLiving(), event.getSource(), event.getAmount());
      if (event.getEntityLiving() instanceof TrainingDummyEntity dummy) {
         dummy.recordHit(event.getSource(), event.getAmount());
      }
   }
}
