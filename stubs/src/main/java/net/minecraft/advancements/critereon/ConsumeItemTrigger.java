// Stand-in for Minecraft 1.18.2: net.minecraft.advancements.critereon.ConsumeItemTrigger (only what the mod uses). No advancements are loaded
// here, so a trigger finds nothing to award.
package net.minecraft.advancements.critereon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ConsumeItemTrigger {
    /** trigger */
    public void m_23682_(ServerPlayer player, ItemStack stack) {
    }
}
