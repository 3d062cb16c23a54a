package selnenor.vault.core.vault.hazard;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * Static helper only. The private constructor keeps it from being instantiated.
 */
final class HazardMobAggro {
   private HazardMobAggro() {
   }

   // Makes every living, untargeted mob in range that can attack the player target them.
   static void aggro(ServerLevel level, ServerPlayer player, double range) {
      List<Mob> mobs = level.m_6443_(
         Mob.class,
         player.m_142469_().m_82400_(range),
         mob -> mob.m_6084_() && mob.m_5448_() == null && mob.m_6779_(player)
      );

      // Mobs that already have a target were filtered out, so an existing target is never
      // replaced.
      for (Mob mob : mobs) {
         mob.m_6710_(player);
      }
   }
}
