/*
 * Spectator-menu player selection is blocked on the client in three cases: the client's f_91074_
 * is null, VHSmpUtil reports an arena world, or m_5833_ holds and the m_183503_().m_46472_()
 * string contains "vault". Otherwise selectItem runs as usual.
 */
package selnenor.vault.mixin;

import selnenor.vault.util.VHSmpUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.spectator.PlayerMenuItem;
import net.minecraft.client.gui.spectator.SpectatorMenu;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({PlayerMenuItem.class})
public class MixinPlayerMenuItem {
   @Inject(
      method = {"selectItem"},
      at = {@At("HEAD")},
      cancellable = true
   )
   public void onSelectTeleport(SpectatorMenu pMenu, CallbackInfo ci) {
      Player player = Minecraft.m_91087_().f_91074_;
      if (player == null) {
         ci.cancel();
      } else if (VHSmpUtil.isArenaWorld(player)) {
         ci.cancel();
      } else if (player.m_5833_() && player.m_183503_().m_46472_().toString().contains("vault")) {
         ci.cancel();
      }
   }
}
