// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.raid.Raid (only what the mod uses).
package net.minecraft.world.entity.raid;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Raid {
    public static ItemStack m_37779_() {
        ItemStack banner = new ItemStack(Items.f_42660_);
        // Minecraft writes a Patterns list and hides that tooltip part here.
        banner.m_41698_("BlockEntityTag").m_128359_("Pattern", "ominous");
        banner.m_41714_(new TranslatableComponent("block.minecraft.ominous_banner").m_130940_(ChatFormatting.GOLD));
        return banner;
    }
}
