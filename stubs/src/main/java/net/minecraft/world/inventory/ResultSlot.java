// Stand-in for Minecraft 1.18.2: net.minecraft.world.inventory.ResultSlot (only what the mod uses).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack m_6201_(int amount) {
        if (this.m_6657_()) {
            this.removeCount += Math.min(amount, this.m_7993_().m_41613_());
        }
        return super.m_6201_(amount);
    }

    @Override
    protected void m_7169_(ItemStack stack, int amount) {
        this.removeCount += amount;
    }

    @Override
    protected void m_6405_(int amount) {
        this.removeCount += amount;
    }

    @Override
    public void m_142406_(Player player, ItemStack stack) {
        // Unlike Minecraft, this only takes one item from each filled grid slot. It leaves no
        // remainders such as empty buckets and gives no crafting stats or event.
        this.removeCount = 0;
        for (int i = 0; i < this.craftSlots.m_6643_(); ++i) {
            ItemStack ingredient = this.craftSlots.m_8020_(i);
            if (!ingredient.m_41619_()) {
                this.craftSlots.m_7407_(i, 1);
            }
        }
        super.m_142406_(player, stack);
    }
}
