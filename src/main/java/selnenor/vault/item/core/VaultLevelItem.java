/*
 * Gives items a vault level when they are initialized as loot. Both static helpers skip stacks
 * where m_41619_ holds and stacks whose item doesn't implement this interface. One derives the
 * level from a vault; the other takes the level directly and passes no position or vault. Every
 * path ends at the abstract four-argument initializeVaultLoot.
 */
package selnenor.vault.item.core;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultLevel;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public interface VaultLevelItem {
    static void doInitializeVaultLoot(ItemStack stack, @Nullable Vault vault, @Nullable BlockPos pos) {
        if (!stack.m_41619_() && stack.m_41720_() instanceof VaultLevelItem vaultLevelItem) {
            vaultLevelItem.initializeVaultLoot(stack, pos, vault);
        }
    }

    static void doInitializeVaultLoot(ItemStack stack, int level) {
        if (!stack.m_41619_() && stack.m_41720_() instanceof VaultLevelItem vaultLevelItem) {
            vaultLevelItem.initializeVaultLoot(level, stack, null, null);
        }
    }

    default void initializeVaultLoot(ItemStack stack, @Nullable BlockPos pos, @Nullable Vault vault) {
        // The level is 0 when the vault is null or has no LEVEL entry.
        int level = Optional.ofNullable(vault)
                .flatMap(v -> v.getOptional(Vault.LEVEL))
                .map(VaultLevel::get)
                .orElse(0);

        this.initializeVaultLoot(level, stack, pos, vault);
    }

    void initializeVaultLoot(int level, ItemStack stack, @Nullable BlockPos pos, @Nullable Vault vault);
}
