package selnenor.vault.block.item;

import net.minecraft.world.item.ItemStack;

/**
 * The loot statue item the give command hands out. No loot statue block is registered in this
 * version of the mod, so there is no statue to make and the command gives nothing.
 */
public class LootStatueBlockItem {

    /** The statue item for the named player; empty while no statue block exists. */
    public static ItemStack getStatueBlockItem(String name) {
        return ItemStack.f_41583_;
    }
}
