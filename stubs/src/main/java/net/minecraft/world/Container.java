// Stand-in for Minecraft 1.18.2: net.minecraft.world.Container (only what the mod uses).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.Set;

public interface Container extends Clearable {
    int LARGE_MAX_STACK_SIZE = 64;

    /** getContainerSize */
    int m_6643_();

    /** isEmpty */
    boolean m_7983_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** removeItem */
    ItemStack m_7407_(int slot, int amount);

    /** removeItemNoUpdate */
    ItemStack m_8016_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** getMaxStackSize */
    default int m_6893_() {
        return LARGE_MAX_STACK_SIZE;
    }

    /** setChanged */
    void m_6596_();

    /** stillValid */
    boolean m_6542_(Player player);

    /** startOpen */
    default void m_5856_(Player player) {
    }

    /** stopOpen */
    default void m_5785_(Player player) {
    }

    /** canPlaceItem */
    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }

    /** countItem */
    default int m_18947_(Item item) {
        int count = 0;
        for (int i = 0; i < this.m_6643_(); i++) {
            ItemStack stack = this.m_8020_(i);
            if (stack.m_41720_().equals(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /** hasAnyOf */
    default boolean m_18949_(Set<Item> items) {
        for (int i = 0; i < this.m_6643_(); i++) {
            ItemStack stack = this.m_8020_(i);
            if (items.contains(stack.m_41720_()) && stack.m_41613_() > 0) {
                return true;
            }
        }
        return false;
    }
}
