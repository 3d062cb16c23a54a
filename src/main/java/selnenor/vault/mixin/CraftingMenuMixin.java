/*
 * Mixin that blocks crafting whenever any grid stack carries a StoredInventory tag. When that
 * happens, the result slot is emptied, the player is sent a message, and the normal result update
 * is skipped.
 */
package selnenor.vault.mixin;

import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CraftingMenu.class)
public abstract class CraftingMenuMixin {

	/**
	 * Runs at the head of the grid change handler and cancels it, so no recipe result is worked
	 * out for that change.
	 */
	@Inject(method = "slotChangedCraftingGrid", at = @At("HEAD"), cancellable = true)
	private static void checkForStoredInventoryItems(AbstractContainerMenu container, Level world, Player player, CraftingContainer craftingInventory, ResultContainer resultInventory, CallbackInfo ci) {
		for (int i = 0; i < craftingInventory.m_6643_(); i++) {
			ItemStack stack = craftingInventory.m_8020_(i);
			if (!stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("StoredInventory")) {
				resultInventory.m_6836_(0, ItemStack.f_41583_);
				if (!world.f_46443_) {
					player.m_5661_(new TranslatableComponent("message.the_vault.stored_inventory_crafting"), true);
				}
				ci.cancel();
				// Stops at the first tagged stack, because one is enough to block the result.
				break;
			}
		}
	}

}
