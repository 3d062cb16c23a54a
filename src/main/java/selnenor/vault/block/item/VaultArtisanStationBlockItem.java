/*
 * Item form of the artisan station that adds two creative tab entries: a plain stack, and a stack
 * whose StoredInventory tag is pre-filled with vault materials and focus items. The filled stack's
 * slots are wrapped in an OverSizedInventory and saved with its save method under the key
 * "inventory".
 */
package selnenor.vault.block.item;

import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class VaultArtisanStationBlockItem extends BlockItem {
    public VaultArtisanStationBlockItem(Block blockIn) {
        super(blockIn, new Properties().m_41491_(ModItems.VAULT_MOD_GROUP));
    }

    @Override
    public void m_6787_(CreativeModeTab tab, NonNullList<ItemStack> items) {
        // Nothing is added for tabs this item does not belong to.
        if (!this.m_41389_(tab)) {
            return;
        }
        ItemStack empty = new ItemStack(this);
        items.add(empty);
        ItemStack filled = new ItemStack(this);
        CompoundTag inventoryNbt = new CompoundTag();
        // All seventeen slots start EMPTY. Slots 0 and 1 get 256 plating and 256 bronze, slots 2
        // to 4 and 6 to 15 each get 64 of one focus, and slots 5 and 16 stay empty.
        NonNullList<OverSizedItemStack> stacks = NonNullList.m_122780_(17, OverSizedItemStack.EMPTY);
        stacks.set(0, new OverSizedItemStack(new ItemStack(ModItems.VAULT_PLATING), 256));
        stacks.set(1, new OverSizedItemStack(new ItemStack(ModBlocks.VAULT_BRONZE), 256));
        stacks.set(2,  new OverSizedItemStack(new ItemStack(ModItems.WILD_FOCUS), 64));
        stacks.set(3,  new OverSizedItemStack(new ItemStack(ModItems.AMPLIFYING_FOCUS), 64));
        stacks.set(4,  new OverSizedItemStack(new ItemStack(ModItems.NULLIFYING_FOCUS), 64));

        stacks.set(6,  new OverSizedItemStack(new ItemStack(ModItems.OPPORTUNISTIC_FOCUS), 64));
        stacks.set(7,  new OverSizedItemStack(new ItemStack(ModItems.RESILIENT_FOCUS), 64));
        stacks.set(8,  new OverSizedItemStack(new ItemStack(ModItems.FUNDAMENTAL_FOCUS), 64));
        stacks.set(9,  new OverSizedItemStack(new ItemStack(ModItems.CHAOTIC_FOCUS), 64));
        stacks.set(10,  new OverSizedItemStack(new ItemStack(ModItems.WAXING_FOCUS), 64));
        stacks.set(11,  new OverSizedItemStack(new ItemStack(ModItems.WANING_FOCUS), 64));
        stacks.set(12,  new OverSizedItemStack(new ItemStack(ModItems.EMPOWERED_CHAOTIC_FOCUS), 64));

        stacks.set(13,  new OverSizedItemStack(new ItemStack(ModItems.CRYONIC_FOCUS), 64));
        stacks.set(14,  new OverSizedItemStack(new ItemStack(ModItems.PYRETIC_FOCUS), 64));
        stacks.set(15,  new OverSizedItemStack(new ItemStack(ModItems.VORPAL_FOCUS), 64));

        // The change callback does nothing and the validity check accepts every stack, because
        // this inventory is used here only to write the slots to NBT.
        OverSizedInventory inv = new OverSizedInventory(stacks, s -> {}, p -> true);
        inv.save("inventory", inventoryNbt);
        // gearInput is stored next to the saved inventory as the NBT of an empty ItemStack.
        inventoryNbt.m_128365_("gearInput", ItemStack.f_41583_.serializeNBT());
        // The whole compound goes under StoredInventory in the stack tag returned by m_41784_.
        filled.m_41784_().m_128365_("StoredInventory", inventoryNbt);
        items.add(filled);
    }
}
