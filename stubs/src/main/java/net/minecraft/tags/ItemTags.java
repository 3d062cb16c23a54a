// Stand-in for Minecraft 1.18.2: net.minecraft.tags.ItemTags (only what the mod uses).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemTags {
    private ItemTags() {
    }

    /** create (Forge addition) */
    public static TagKey<Item> create(ResourceLocation name) {
        return TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), name);
    }
}
