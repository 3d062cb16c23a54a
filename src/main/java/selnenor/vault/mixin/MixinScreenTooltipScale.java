/*
 * Shrinks screen tooltips by a factor taken from TooltipScaling. renderTooltipInternal is
 * bracketed by a pushScale at its start and a popScale at every return. In between, the mouse
 * position and the screen width and height that it reads are converted into tooltip space, so its
 * placement and edge clamping agree with the scaled drawing.
 */
package selnenor.vault.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.TooltipScaling;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Applies the tooltip scale from TooltipScaling. The whole tooltip is rendered
// inside a PoseStack scale of the chosen factor, and each piece of tooltip-relative coordinate input
// is small-ized so the separately calculated layout/positioning is scaled identically.
@Mixin(Screen.class)
public abstract class MixinScreenTooltipScale {

    @Inject(method = "renderTooltipInternal", at = @At("HEAD"))
    private void shrinkTooltipStart(PoseStack matrixStack, List<ClientTooltipComponent> components, int mouseX, int mouseY, CallbackInfo callback) {
        // The factor is read once here, but the other hooks each call currentFactor again, so all
        // of them rely on it staying the same for the length of one call.
        float factor = TooltipScaling.currentFactor();
        if (TooltipScaling.isScaled(factor)) {
            TooltipScaling.pushScale(factor);
        }
    }

    @Inject(method = "renderTooltipInternal", at = @At("RETURN"))
    private void shrinkTooltipEnd(PoseStack matrixStack, List<ClientTooltipComponent> components, int mouseX, int mouseY, CallbackInfo callback) {
        // Uses the same test as the HEAD hook, so popScale runs only when pushScale did and the
        // scale stack stays balanced.
        if (TooltipScaling.isScaled(TooltipScaling.currentFactor())) {
            TooltipScaling.popScale();
        }
    }

    // small-ize the passed-in mouse coordinates so positioning matches the scaled-down tooltip
    @ModifyVariable(method = "renderTooltipInternal", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int mouseXInTooltipSpace(int mouseX) {
        return TooltipScaling.toTooltipSpace(mouseX, TooltipScaling.currentFactor());
    }

    @ModifyVariable(method = "renderTooltipInternal", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int mouseYInTooltipSpace(int mouseY) {
        // Ordinal 1 selects the second int parameter, mouseY.
        return TooltipScaling.toTooltipSpace(mouseY, TooltipScaling.currentFactor());
    }

    // small-ize the full screen dimensions so the overflow checks clamp against the scaled tooltip
    @Redirect(method = "renderTooltipInternal", at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/screens/Screen;width:I", opcode = Opcodes.GETFIELD))
    private int screenWidthInTooltipSpace(Screen screen) {
        // Every GETFIELD of width inside renderTooltipInternal is routed here, not just the first
        // one, so all overflow checks see the converted width.
        return TooltipScaling.toTooltipSpace(screen.f_96543_, TooltipScaling.currentFactor());
    }

    @Redirect(method = "renderTooltipInternal", at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/screens/Screen;height:I", opcode = Opcodes.GETFIELD))
    private int screenHeightInTooltipSpace(Screen screen) {
        return TooltipScaling.toTooltipSpace(screen.f_96544_, TooltipScaling.currentFactor());
    }
}
