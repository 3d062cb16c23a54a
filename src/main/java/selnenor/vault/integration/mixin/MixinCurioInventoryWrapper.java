/*
 * Hooks the start of Curios' handleInvalidStacks to first offer each invalid stack to a vault
 * slot. Only stacks that no vault slot accepts stay in invalidStacks for the original method to
 * handle. Nothing happens when the wearer is null, when the wearer's f_19853_.m_5776_() returns
 * true, or when the list is empty.
 */
package selnenor.vault.integration.mixin;

import selnenor.vault.integration.curios.VaultCuriosSlots;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.CurioInventoryCapability;

@Mixin(value = CurioInventoryCapability.CurioInventoryWrapper.class, remap = false)
public abstract class MixinCurioInventoryWrapper {
    @Shadow NonNullList<ItemStack> invalidStacks;
    @Shadow Player wearer;

    /**
     * Injecting at HEAD means the original handling sees only the leftover stacks.
     */
    @Inject(method = "handleInvalidStacks", at = @At("HEAD"))
    private void moveVaultItemsIntoVaultSlots(CallbackInfo ci) {
        if (this.wearer == null || this.wearer.f_19853_.m_5776_() || this.invalidStacks.isEmpty()) {
            return;
        }

        // The cast relies on the wrapper implementing ICuriosItemHandler at runtime. A mixin class
        // cannot name its target type directly.
        var self = (ICuriosItemHandler) this;

        // keep only the stacks that could not be placed into a vault slot
        var newInvalid = NonNullList.<ItemStack>m_122779_();
        for (ItemStack stack : this.invalidStacks) {
            // tryPlaceInVaultSlot returns true once it has taken the stack, so such stacks are
            // left out of the new list.
            if (!VaultCuriosSlots.tryPlaceInVaultSlot(self, stack)) {
                newInvalid.add(stack);
            }
        }

        // Building a new list and swapping it in avoids removing elements while iterating the
        // shadowed field.
        this.invalidStacks = newInvalid;
    }
}
