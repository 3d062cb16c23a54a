/*
 * Ties the player's magnet to two player stats through listeners registered in a static
 * initializer. For COPIOUSLY, it adds the summed COPIOUSLY attribute of the equipped magnet to the
 * player's value. For PICKUP_RANGE, it multiplies the range by 1.5. Both listeners do nothing when
 * prestige powers are disabled for the player, and both apply once for every unlocked instance of
 * this power found in the tree.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyGearData;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.MagnetItem;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.util.calc.PlayerStat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MagnetMasteryPrestigePower extends PrestigePower {
   static {
      CommonEvents.PLAYER_STAT.of(PlayerStat.COPIOUSLY).register(MagnetMasteryPrestigePower.class, data -> {
         LivingEntity entity = data.getEntity();
         if (entity instanceof Player player) {
            if (PrestigeHelper.arePrestigePowersDisabled(player)) {
               return;
            }

            PrestigeTree powers = PrestigeHelper.getPrestige(player);
            // The loop repeats the bonus for each unlocked instance, so two unlocked instances add
            // the magnet value twice.
            for (MagnetMasteryPrestigePower power : powers.getAll(MagnetMasteryPrestigePower.class, Skill::isUnlocked)) {
               // Adds the magnet's copiously value on top of the player's
               MagnetItem.getMagnet(player).ifPresent(stack -> {
                  ReadOnlyGearData gear = GearDataCache.read(stack);
                  // floatSum merges every COPIOUSLY value on the magnet; for example, 0.1 and 0.2
                  // give 0.3 added to the stat.
                  float val = gear.get(ModGearAttributes.COPIOUSLY, VaultGearAttributeTypeMerger.floatSum()).floatValue();
                  data.setValue(data.getValue() + val);
               });
            }
         }

      });
      CommonEvents.PLAYER_STAT.of(PlayerStat.PICKUP_RANGE).register(MagnetMasteryPrestigePower.class, data -> {
         LivingEntity entity = data.getEntity();
         if (entity instanceof Player player) {
            if (PrestigeHelper.arePrestigePowersDisabled(player)) {
               return;
            }

            PrestigeTree powers = PrestigeHelper.getPrestige(player);
            for (MagnetMasteryPrestigePower power : powers.getAll(MagnetMasteryPrestigePower.class, Skill::isUnlocked)) {
               // With one unlocked instance, a range of 4 becomes 6; with two instances it becomes
               // 4 × 1.5 × 1.5 = 9.
               data.setValue(data.getValue() * 1.5F);
            }
         }

      });
   }
}
