/*
 * Changes the result of KeyMapping.isDown while the active client vault has a bingo or scavenger
 * bingo objective. The change applies only to the mapping instance stored in the client options as
 * f_92099_, and only when its bound key code equals the openBingo keybind's code. In that case the
 * mapping counts as down only while a shift key is also held.
 */
package selnenor.vault.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.objective.BingoObjective;
import selnenor.vault.core.vault.objective.ScavengerBingoObjective;
import selnenor.vault.init.ModKeybinds;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({KeyMapping.class})
public class MixinKeyMapping {
   @Shadow
   private InputConstants.Key f_90816_;

   @Inject(
      method = {"isDown"},
      at = {@At("RETURN")},
      cancellable = true
   )
   public void isDown(CallbackInfoReturnable<Boolean> ci) {
      boolean down = ci.getReturnValue();
      Minecraft minecraft = Minecraft.m_91087_();
      // With no active vault this is false, and every mapping keeps its vanilla result.
      boolean hasBingo = ClientVaults.getActive()
         .map(vault -> VaultUtils.hasObjective(vault, BingoObjective.class) || VaultUtils.hasObjective(vault, ScavengerBingoObjective.class))
         .orElse(false);
      // The check uses reference equality, so other mappings bound to the same key code are not
      // affected.
      if (hasBingo && (Object)this == minecraft.f_91066_.f_92099_ && this.f_90816_.m_84873_() == ModKeybinds.openBingo.getKey().m_84873_()) {
         // The two key codes tested are GLFW's left and right shift keys, checked against the
         // current window handle.
         boolean shiftDown = InputConstants.m_84830_(minecraft.m_91268_().m_85439_(), 340) || InputConstants.m_84830_(minecraft.m_91268_().m_85439_(), 344);
         // Worked example: key down without shift gives false, and key down with shift gives true.
         // When the key is up, the result is false either way.
         ci.setReturnValue(down && shiftDown);
      }
   }
}
