package selnenor.vault.mixin;

import selnenor.vault.item.CoinPouchItem;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({Inventory.class})
public class MixinInventory {

    // Pouch items added to the inventory (pickups) go into the first pouch; a leftover is added as usual.
    @Inject(method = "add(Lnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true)
    private void interceptPouchItems(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (CoinPouchItem.interceptPlayerInventoryItemAddition((Inventory) (Object) this, stack)) {
            cir.setReturnValue(true);
        }
    }
}
