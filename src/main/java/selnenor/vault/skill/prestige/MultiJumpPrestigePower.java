/*
 * An activatable power whose only effect is on the client. On each client tick while the power is
 * unlocked and active, it tells AirJumpClient that the local player has it. Server ticks, enabling
 * and disabling do nothing, and enable and disable always report success.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.client.AirJumpClient;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.skill.prestige.core.ActivatePrestigePower;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class MultiJumpPrestigePower extends ActivatePrestigePower implements TickingSkill {
   public void onTick(SkillContext context) {
   }

   public void onClientTick(SkillContext context) {
      if (this.isUnlocked()) {
         if (this.isActive()) {
            // The source resolves only when it is a LocalPlayer, which confines the marking to the
            // client.
            context.getSource().as(LocalPlayer.class).ifPresent(this::markActiveOnClient);
         }
      }
   }

   public boolean onEnable(SkillContext context) {
      return true;
   }

   public boolean onDisable(SkillContext context) {
      return true;
   }

   /**
    * Marked client-only and reached only from the LocalPlayer branch of onClientTick.
    */
   @OnlyIn(Dist.CLIENT)
   private void markActiveOnClient(Player player) {
      AirJumpClient.markMultiJumpPowerActive(player);
   }
}
