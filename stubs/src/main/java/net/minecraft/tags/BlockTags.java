// Stand-in for Minecraft 1.18.2: net.minecraft.tags.BlockTags (only what the mod uses).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockTags {
    private BlockTags() {
    }

    /** create (Forge addition) */
    public static TagKey<Block> create(ResourceLocation name) {
        return TagKey.m_203882_(ForgeRegistries.BLOCKS.getRegistryKey(), name);
    }
}
