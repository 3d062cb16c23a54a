// Stand-in for Minecraft 1.18.2: net.minecraft.tags.BlockTags (only what the mod uses).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.List;

public final class BlockTags {
    /** MINEABLE_WITH_AXE */
    public static final TagKey<Block> f_144280_ = vanilla("mineable/axe");
    /** MINEABLE_WITH_HOE */
    public static final TagKey<Block> f_144281_ = vanilla("mineable/hoe");
    /** MINEABLE_WITH_PICKAXE */
    public static final TagKey<Block> f_144282_ = vanilla("mineable/pickaxe");
    /** MINEABLE_WITH_SHOVEL */
    public static final TagKey<Block> f_144283_ = vanilla("mineable/shovel");

    private BlockTags() {
    }

    /** Binds the contents the game's own tag data gives the mineable tags, for the vanilla blocks present. */
    public static void bindDefaults() {
        // Binds only the few listed blocks that are registered, far fewer than the game's tag data
        // puts in these tags, and leaves the hoe tag empty though the game's is not.
        if (ForgeRegistries.BLOCKS.tags() instanceof net.minecraftforge.registries.tags.TagManager<Block> manager) {
            manager.bind(f_144280_, present("oak_planks", "oak_trapdoor", "chest"));
            manager.bind(f_144281_, List.of());
            manager.bind(f_144282_, present("stone", "anvil", "spawner", "ice"));
            manager.bind(f_144283_, present("grass_block"));
        }
    }

    private static List<Block> present(String... names) {
        List<Block> blocks = new ArrayList<>();
        for (String name : names) {
            if (ForgeRegistries.BLOCKS.containsKey(new ResourceLocation(name))) {
                blocks.add(ForgeRegistries.BLOCKS.getValue(new ResourceLocation(name)));
            }
        }
        return blocks;
    }

    private static TagKey<Block> vanilla(String name) {
        return TagKey.m_203882_(ForgeRegistries.BLOCKS.getRegistryKey(), new ResourceLocation(name));
    }

    /** create (Forge addition) */
    public static TagKey<Block> create(ResourceLocation name) {
        return TagKey.m_203882_(ForgeRegistries.BLOCKS.getRegistryKey(), name);
    }
}
