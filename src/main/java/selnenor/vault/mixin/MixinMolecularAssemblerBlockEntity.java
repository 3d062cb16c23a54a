/*
 * After recalculatePlan finishes, the assembler's newly chosen plan is cleared when the research
 * check rejects its primary output on the assembler's grid. The check runs at the tail, so it sees
 * the plan just chosen. A missing plan, grid or primary output ends the check early and leaves the
 * plan as it is.
 */
package selnenor.vault.mixin;

import appeng.api.networking.IGrid;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.blockentity.crafting.MolecularAssemblerBlockEntity;

import selnenor.vault.integration.AppliedEnergisticsResearchCheck;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MolecularAssemblerBlockEntity.class)
public abstract class MixinMolecularAssemblerBlockEntity {
    @Shadow(remap = false)
    private IMolecularAssemblerSupportedPattern myPlan;

    @Inject(method = "recalculatePlan", at = @At("TAIL"), remap = false)
    private void vault$dropGatedPlan(CallbackInfo ci) {
        if (this.myPlan == null) {
            return;
        }
        // The cast through Object is needed because the mixin class does not extend the target
        // type at compile time.
        IGrid grid = ((MolecularAssemblerBlockEntity) (Object) this).getMainNode().getGrid();
        if (grid == null) {
            return;
        }
        GenericStack primaryOutput = this.myPlan.getPrimaryOutput();
        if (primaryOutput == null) {
            return;
        }
        if (!AppliedEnergisticsResearchCheck.isPlanAllowed(grid, primaryOutput)) {
            this.myPlan = null;
        }
    }
}
