/*
 * A pattern push is refused when any output of the pattern fails the research check on the
 * provider's grid, and pushPattern then returns false before its own body runs. Outputs are
 * checked in order, and the first rejected one ends the loop. A null pattern, or a provider with
 * no grid, skips the check and lets the push proceed.
 */
package selnenor.vault.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.helpers.iface.PatternProviderLogic;

import selnenor.vault.integration.AppliedEnergisticsResearchCheck;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PatternProviderLogic.class)
public class MixinPatternProviderLogic {
    @Inject(method = "pushPattern", at = @At("HEAD"), cancellable = true, remap = false)
    private void vault$blockGatedPatternPush(IPatternDetails patternDetails, KeyCounter[] inputHolder, CallbackInfoReturnable<Boolean> cir) {
        if (patternDetails == null) {
            return;
        }
        IGrid grid = ((PatternProviderLogic) (Object) this).getGrid();
        if (grid == null) {
            return;
        }
        for (GenericStack output : patternDetails.getOutputs()) {
            if (!AppliedEnergisticsResearchCheck.isPlanAllowed(grid, output)) {
                cir.setReturnValue(false);
                return;
            }
        }
    }
}
