package selnenor.vault.util;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.item.core.VaultLevelItem;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * Prepares rolled loot for the level it drops at: items that carry a vault level get it set (gear
 * rolls its level-dependent data). Other items pass through unchanged.
 */
public class LootInitialization {

    public static ItemStack initializeVaultLoot(ItemStack stack, int level) {
        VaultLevelItem.doInitializeVaultLoot(stack, level);
        return stack;
    }

    public static ItemStack initializeVaultLoot(ItemStack stack, int level, RandomSource random) {
        return initializeVaultLoot(stack, level);
    }

    public static ItemStack initializeVaultLoot(ItemStack stack, @Nullable Vault vault, @Nullable BlockPos pos) {
        VaultLevelItem.doInitializeVaultLoot(stack, vault, pos);
        return stack;
    }

    public static ItemStack initializeVaultLoot(ItemStack stack, @Nullable Vault vault, @Nullable BlockPos pos, RandomSource random) {
        return initializeVaultLoot(stack, vault, pos);
    }
}
