/*
 * Hides Refined Storage autocrafting for outputs that NetworkOwnerResearchCheck disallows for the
 * manager's network. A crafting request for a disallowed stack returns a NO_PATTERN result before
 * any calculation runs. A single pattern lookup for a disallowed output returns null. The full
 * pattern list is replaced by a filtered copy whenever something is removed.
 */
package selnenor.vault.mixin;

import com.refinedmods.refinedstorage.api.autocrafting.ICraftingPattern;
import com.refinedmods.refinedstorage.api.autocrafting.task.CalculationResultType;
import com.refinedmods.refinedstorage.api.autocrafting.task.ICalculationResult;
import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.apiimpl.autocrafting.CraftingManager;
import com.refinedmods.refinedstorage.apiimpl.autocrafting.task.v6.calculator.CalculationResult;

import selnenor.vault.integration.NetworkOwnerResearchCheck;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingManager.class)
public class MixinCraftingManager {

    @Shadow(remap = false) @Final private INetwork network;

    /**
     * Cancelling at head means the real calculation never runs for a disallowed stack, so the
     * caller gets the same result as when no pattern exists.
     */
    @Inject(method = "create(Lnet/minecraft/world/item/ItemStack;I)Lcom/refinedmods/refinedstorage/api/autocrafting/task/ICalculationResult;", at = @At("HEAD"), cancellable = true, remap = false)
    private void vault$blockGatedCreate(ItemStack stack, int qty,
                                         CallbackInfoReturnable<ICalculationResult> cir) {
        if (NetworkOwnerResearchCheck.isOutputAllowed(network, stack)) return;
        cir.setReturnValue(new CalculationResult(CalculationResultType.NO_PATTERN));
    }

    /**
     * Runs at return so the real lookup happens first; a null result is left alone, so the
     * research check runs only when a pattern was found.
     */
    @Inject(method = "getPattern(Lnet/minecraft/world/item/ItemStack;)Lcom/refinedmods/refinedstorage/api/autocrafting/ICraftingPattern;", at = @At("RETURN"), cancellable = true, remap = false)
    private void vault$hideGatedPattern(ItemStack output,
                                         CallbackInfoReturnable<ICraftingPattern> cir) {
        ICraftingPattern p = cir.getReturnValue();
        if (p == null) return;
        if (NetworkOwnerResearchCheck.isOutputAllowed(network, output)) return;
        cir.setReturnValue(null);
    }

    @Inject(method = "getPatterns", at = @At("RETURN"), cancellable = true, remap = false)
    private void vault$filterPatternsList(CallbackInfoReturnable<List<ICraftingPattern>> cir) {
        List<ICraftingPattern> src = cir.getReturnValue();
        // A null or empty list has nothing to hide and is returned unchanged.
        if (src == null || src.isEmpty()) return;
        List<ICraftingPattern> filtered = NetworkOwnerResearchCheck.filterAllowedPatterns(network, src);
        // Identity comparison: getting the same list object back means nothing was removed, so the
        // original return value is kept.
        if (filtered == src) return;
        cir.setReturnValue(filtered);
    }
}
