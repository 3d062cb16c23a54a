/*
 * Marks UUID-carrying items for the vault recycler: implementers validate input and give a result
 * percentage, and the output defaults to the recycler config's entry for the stack's item.
 */
package selnenor.vault.item.gear;

import selnenor.vault.config.VaultRecyclerConfig;
import selnenor.vault.init.ModConfigs;

import net.minecraft.world.item.ItemStack;

public interface RecyclableItem extends UuidItem {

    boolean isValidInput(ItemStack stack);

    float getResultPercentage(ItemStack stack);

    default VaultRecyclerConfig.RecyclerOutput getOutput(ItemStack input) {
        return ModConfigs.VAULT_RECYCLER.getRecyclingOutputOrDefault(input.m_41720_());
    }
}
