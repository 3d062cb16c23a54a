/*
 * Static helpers that forward uses queries and updates to the stack's item when it implements
 * IVaultUsesItem, and return neutral defaults otherwise. The share, bar width and bar colour are
 * all derived from the use count and the number of used vaults, so they change as vaults are
 * added.
 */
package selnenor.vault.item.gear;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class VaultUsesHelper {
	public static int getUses(ItemStack stack) {
		// Gives 0 for a stack whose m_41619_ is true or whose item is not an IVaultUsesItem.
		return !stack.m_41619_() && stack.m_41720_() instanceof IVaultUsesItem item ? item.getUses(stack) : 0;
	}

	public static void setUses(ItemStack stack, int uses) {
		if (!stack.m_41619_() && stack.m_41720_() instanceof IVaultUsesItem item) {
			item.setUses(stack, uses);
		}
	}

	/**
	 * True only while the item's uses exceed its used-vault count; free used vaults are not
	 * counted, so 3 uses with 3 used vaults gives false.
	 */
	public static boolean hasUsesLeft(ItemStack stack) {
		if (!stack.m_41619_() && stack.m_41720_() instanceof IVaultUsesItem item) {
			int usedVaults = item.getUsedVaults(stack).size();
			return item.getUses(stack) > usedVaults;
		}
		return false;
	}

	public static List<UUID> getUsedVaults(ItemStack stack) {
		return !stack.m_41619_() && stack.m_41720_() instanceof IVaultUsesItem item ? item.getUsedVaults(stack) : Collections.emptyList();
	}

	public static void addUsedVault(ItemStack stack, UUID vaultId) {
		// Unlike the getters, this writer and addFreeUsedVault also accept a null stack and do
		// nothing for it.
		if (stack != null && !stack.m_41619_() && stack.m_41720_() instanceof IVaultUsesItem item) {
			item.addUsedVault(stack, vaultId);
		}
	}

	public static void addFreeUsedVault(ItemStack stack, UUID vaultId) {
		if (stack != null && !stack.m_41619_() && stack.m_41720_() instanceof IVaultUsesItem item) {
			item.addFreeUsedVault(stack, vaultId);
		}
	}

	/**
	 * A vault counts as usable if its id appears in either the used list or the free-used list; a
	 * null vaultId always gives false.
	 */
	public static boolean isUsableInVault(ItemStack stack, UUID vaultId) {
		if (!stack.m_41619_() && stack.m_41720_() instanceof IVaultUsesItem item && vaultId != null) {
			for (UUID id : item.getUsedVaults(stack)) {
				if (vaultId.equals(id)) {
					return true;
				}
			}
			for (UUID id : item.getFreeUsedVaults(stack)) {
				if (vaultId.equals(id)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public static float getUsesLeftShare(ItemStack stack) {
		int uses = getUses(stack);
		// With no uses the share is full; otherwise it is 1 minus used/uses, floored at 0, so 2 of
		// 5 gives 0.6 and 7 of 5 gives 0.
		return uses <= 0 ? 1.0F : Math.max(0.0F, 1.0F - (float)getUsedVaults(stack).size() / (float)uses);
	}

	public static int getUsesBarWidth(ItemStack stack) {
		// Scales the share to 13: a share of 0.6 gives round(13 - 0.4 * 13) = round(7.8) = 8, and
		// a full share gives 13.
		return Math.round(13.0F - (1.0F - getUsesLeftShare(stack)) * 13.0F);
	}

	public static int getUsesBarColor(ItemStack stack) {
		// Passes a third of the share as the first argument, so 0.6 gives 0.2 and a full share
		// gives 1/3.
		return Mth.m_14169_(getUsesLeftShare(stack) / 3.0F, 1.0F, 1.0F);
	}

	public static boolean isUsable(ItemStack stack, ServerPlayer player) {
		// Unlike the other helpers, no m_41619_ check is made here; the item alone decides.
		return stack.m_41720_() instanceof IVaultUsesItem item ? item.isUsable(stack, player) : false;
	}
}
