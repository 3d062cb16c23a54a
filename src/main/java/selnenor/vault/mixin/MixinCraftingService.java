/*
 * Applies research gating to Applied Energistics crafting through AppliedEnergisticsResearchCheck,
 * checking each key against the service's grid. Submitting a job whose final output is disallowed
 * fails with INCOMPLETE_PLAN. A pattern lookup for a disallowed key returns an empty list. The set
 * of craftable keys has its disallowed keys removed.
 */
package selnenor.vault.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.AEKeyFilter;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.service.CraftingService;

import selnenor.vault.integration.AppliedEnergisticsResearchCheck;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingService.class)
public class MixinCraftingService {

    @Shadow(remap = false) @Final private IGrid grid;

    @Inject(method = "trySubmitJob", at = @At("HEAD"), cancellable = true, remap = false)
    private void vault$blockGatedSubmit(ICraftingPlan plan, ICraftingRequester requester,
                                         ICraftingCPU cpu, boolean prioritizePower,
                                         IActionSource src,
                                         CallbackInfoReturnable<ICraftingSubmitResult> cir) {
        // A null plan is left for the original method to handle.
        if (plan == null) return;
        if (AppliedEnergisticsResearchCheck.isPlanAllowed(grid, plan.finalOutput())) return;
        cir.setReturnValue(CraftingSubmitResult.simpleError(CraftingSubmitErrorCode.INCOMPLETE_PLAN));
    }

    @Inject(method = "getCraftingFor", at = @At("RETURN"), cancellable = true, remap = false)
    private void vault$hideGatedCrafting(AEKey what,
                                          CallbackInfoReturnable<Collection<IPatternDetails>> cir) {
        if (AppliedEnergisticsResearchCheck.isKeyAllowed(grid, what)) return;
        // The patterns found are discarded in favour of an empty immutable list, so the key looks
        // uncraftable.
        cir.setReturnValue(Collections.emptyList());
    }

    @Inject(method = "getCraftables", at = @At("RETURN"), cancellable = true, remap = false)
    private void vault$filterCraftables(AEKeyFilter filter, CallbackInfoReturnable<Set<AEKey>> cir) {
        Set<AEKey> src = cir.getReturnValue();
        if (src == null || src.isEmpty()) return;
        // Stays null until the first disallowed key, so when every key is allowed the original set
        // is returned and no copy is made.
        Set<AEKey> filtered = null;
        for (AEKey key : src) {
            boolean allowed = AppliedEnergisticsResearchCheck.isKeyAllowed(grid, key);
            if (!allowed && filtered == null) {
                filtered = new HashSet<>(src.size());
                // Refills the copy with the allowed keys seen before the first disallowed one by
                // walking src again up to that key, which relies on both walks seeing the same
                // order; with keys A, B, C and B disallowed, this adds A, skips B, and C is added
                // on the next pass.
                for (AEKey k : src) { if (k == key) break; filtered.add(k); }
                continue;
            }
            // Once the copy exists, later allowed keys join it and later disallowed keys are left
            // out.
            if (filtered != null && allowed) filtered.add(key);
        }
        if (filtered == null) return;
        cir.setReturnValue(filtered);
    }
}
