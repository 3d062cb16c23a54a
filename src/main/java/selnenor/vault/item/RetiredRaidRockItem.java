/*
 * Retired item that replaces itself with a raid crystal seal of the same count when it is updated
 * in a player's inventory, and is hidden from creative tabs.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RetiredRaidRockItem extends ItemVaultCrystalSeal {

    public RetiredRaidRockItem(ResourceLocation id, int maxStackSize) {
        super(id, maxStackSize);
    }

    /**
     * Adding no stacks keeps the item out of every creative tab listing.
     */
    @Override
    public void m_6787_(CreativeModeTab group, NonNullList<ItemStack> stacks) {
        // remove from creative tabs
    }

    @Override
    public void m_6883_(ItemStack raidRockStack, Level world, Entity entity, int slot, boolean selected) {
        // Returns early when world.f_46443_ is set, so the swap happens only when that flag is
        // false.
        if (world.f_46443_) return;

        if (!(entity instanceof Player)) return;
        Player player = (Player) entity;
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            // Compares by object identity to find the exact slot holding this stack; equal stacks
            // elsewhere are swapped on their own updates.
            if (inventory.m_8020_(i) != raidRockStack) continue;
            // replace this stack with a raid crystal seal of the same count
            inventory.m_6836_(i, new ItemStack(ModItems.CRYSTAL_SEAL_RAID, raidRockStack.m_41613_()));
            // Stops after the first match because the stack sits in only one slot.
            return;
        }
    }
}
