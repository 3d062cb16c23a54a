// Stand-in for Forge 1.18.2: net.minecraftforge.items.ItemHandlerHelper (only what the mod uses).
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import javax.annotation.Nonnull;

public class ItemHandlerHelper {
    // Same item, same tag and compatible capabilities (stack sizes are not compared).
    public static boolean canItemStacksStack(@Nonnull ItemStack a, @Nonnull ItemStack b) {
        if (a.m_41619_() || !a.m_41656_(b) || a.m_41782_() != b.m_41782_()) {
            return false;
        }
        return (!a.m_41782_() || a.m_41783_().equals(b.m_41783_())) && a.areCapsCompatible(b);
    }

    @Nonnull
    public static ItemStack copyStackWithSize(@Nonnull ItemStack itemStack, int size) {
        if (size == 0) {
            return ItemStack.f_41583_;
        }
        ItemStack copy = itemStack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }

    // Puts the stack into the player's inventory; what does not fit is dropped at the player's feet.
    public static void giveItemToPlayer(Player player, @Nonnull ItemStack stack) {
        giveItemToPlayer(player, stack, -1);
    }

    /**
     * Forge merges into the preferred slot even when it already holds a matching item and plays a
     * pickup sound; this stub uses that slot only when it is empty and plays no sound.
     */
    public static void giveItemToPlayer(Player player, @Nonnull ItemStack stack, int preferredSlot) {
        if (stack.m_41619_()) {
            return;
        }
        ItemStack remainder = stack;
        if (preferredSlot >= 0 && preferredSlot < player.m_150109_().m_6643_()) {
            ItemStack inSlot = player.m_150109_().m_8020_(preferredSlot);
            if (inSlot.m_41619_()) {
                int size = Math.min(remainder.m_41613_(), remainder.m_41741_());
                player.m_150109_().m_6836_(preferredSlot, copyStackWithSize(remainder, size));
                remainder = copyStackWithSize(remainder, remainder.m_41613_() - size);
            }
        }
        if (!remainder.m_41619_()) {
            player.m_150109_().m_36054_(remainder);
        }
        if (!remainder.m_41619_() && !player.f_19853_.f_46443_) {
            player.m_36176_(remainder, false);
        }
    }
}
