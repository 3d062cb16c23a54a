/*
 * Lays out the player's inventory menu the vault's way once vanilla has built it: the vanilla
 * slots move to the default layout and the vault equipment slots are added after index 45, where
 * VaultInventoryLayout and the inventory screen look for them.
 */
package selnenor.vault.mixin;

import selnenor.vault.container.VaultInventoryLayout;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryMenu.class)
public abstract class MixinInventoryMenu {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void arrangeVaultInventory(Inventory inventory, boolean active, Player owner, CallbackInfo ci) {
        VaultInventoryLayout.arrangeMenu((InventoryMenu) (Object) this, owner);
    }
}
