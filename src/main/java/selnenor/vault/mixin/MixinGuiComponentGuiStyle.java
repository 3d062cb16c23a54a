/*
 * Replaces the colour argument of GuiComponent.innerFill through GuiStyleColours.fillColour at
 * method entry, so the body only ever sees the adjusted colour. Ordinal 4 selects the fifth int
 * parameter, which is the last one in the (Matrix4f, int, int, int, int, int) signature.
 */
package selnenor.vault.mixin;

import selnenor.vault.client.gui.style.GuiStyleColours;

import net.minecraft.client.gui.GuiComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin({GuiComponent.class})
public abstract class MixinGuiComponentGuiStyle {
   @ModifyVariable(
      method = {"innerFill(Lcom/mojang/math/Matrix4f;IIIII)V"},
      at = @At("HEAD"),
      argsOnly = true,
      ordinal = 4
   )
   private static int darkFillColourForGuiStyle(int color) {
      return GuiStyleColours.fillColour(color);
   }
}
