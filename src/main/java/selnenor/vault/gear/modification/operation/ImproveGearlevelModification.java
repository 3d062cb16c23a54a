/*
 * Rerolls an item's gear modifiers for the level of the vault the player is in, and offers an
 * adaptive focus stack as its display item.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.SidedHelper;

import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ImproveGearlevelModification extends GearModification {

	public ImproveGearlevelModification() {
		super(VaultMod.id("improve_gear_level"));
	}

	@Override
	public ItemStack getDisplayStack() {
		return new ItemStack(ModItems.ADAPTIVE_FOCUS);
    	}

	@Override
	public Result doModification(ItemStack item, ItemStack input, Player player, Random rand) {
		int vaultLevel = SidedHelper.getVaultLevel(player);
		// The input stack is not read; the result comes entirely from the reforge helper, with the
		// final true flag passed through as given.
		return VaultGearModifierHelper.reforgeModifiersForNewLevel(item, vaultLevel, rand, true);
	}
}
