/*
 * A Forge event listener that makes item use near-instant for players with this power active. On
 * each use tick it checks the player's prestige tree, and for stacks that pass the m_41614_ check
 * or use the DRINK animation it cuts the remaining duration to one tick.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.skill.prestige.core.ActivatePrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class InstantItemUsePrestigePower extends ActivatePrestigePower {
   public static final int EXTRA_POTION_CHARGES = 1;

   public static boolean isActiveFor(Player player) {
      // True only when the player's prestige tree reports an active instance of this class.
      return PrestigeHelper.getPrestige(player).hasActive(InstantItemUsePrestigePower.class);
   }

   @SubscribeEvent
   public static void onItemUse(LivingEntityUseItemEvent.Tick event) {
      // Non-player entities that use items are left at their normal duration.
      if (!(event.getEntityLiving() instanceof Player player)) {
         return;
      }

      if (!isActiveFor(player)) {
         return;
      }

      // Drinks and food finish on the next tick
      ItemStack inUse = event.getItem();
      if (inUse.m_41614_() || inUse.m_41780_() == UseAnim.DRINK) {
         event.setDuration(1);
      }
   }
}
