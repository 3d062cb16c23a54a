// Stand-in for Forge 1.18.2: net.minecraftforge.common.Tags (only the tags the mod uses). bindDefaults gives them the
// contents Forge's own data gives them, for the vanilla blocks present in the registry.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;
import net.minecraftforge.registries.tags.TagManager;

import java.util.ArrayList;
import java.util.List;

public class Tags {
    public static void bindDefaults() {
        Blocks.bindDefaults();
    }

    public static class Blocks {
        public static final TagKey<Block> CHESTS_TRAPPED = tag("chests/trapped");
        public static final TagKey<Block> CHESTS_WOODEN = tag("chests/wooden");
        public static final TagKey<Block> ENDERMAN_PLACE_ON_BLACKLIST = tag("enderman_place_on_blacklist");
        public static final TagKey<Block> ORES = tag("ores");

        private static TagKey<Block> tag(String name) {
            return TagKey.m_203882_(ForgeRegistries.BLOCKS.getRegistryKey(), new ResourceLocation("forge", name));
        }

        /**
         * Forge has no such method and fills these tags from data packs; here fixed vanilla blocks
         * are bound, and any id absent from the registry is skipped.
         */
        private static void bindDefaults() {
            ITagManager<Block> tags = ForgeRegistries.BLOCKS.tags();
            if (!(tags instanceof TagManager<Block> manager)) {
                return;
            }
            manager.bind(CHESTS_TRAPPED, vanilla("trapped_chest"));
            manager.bind(CHESTS_WOODEN, vanilla("chest", "trapped_chest"));
            manager.bind(ENDERMAN_PLACE_ON_BLACKLIST, List.of());
            manager.bind(ORES, vanilla("coal_ore", "deepslate_coal_ore", "copper_ore", "deepslate_copper_ore",
                    "diamond_ore", "deepslate_diamond_ore", "emerald_ore", "deepslate_emerald_ore", "gold_ore",
                    "deepslate_gold_ore", "nether_gold_ore", "iron_ore", "deepslate_iron_ore", "lapis_ore",
                    "deepslate_lapis_ore", "redstone_ore", "deepslate_redstone_ore", "nether_quartz_ore", "ancient_debris"));
        }

        private static List<Block> vanilla(String... names) {
            List<Block> blocks = new ArrayList<>();
            for (String name : names) {
                ResourceLocation id = new ResourceLocation("minecraft", name);
                if (ForgeRegistries.BLOCKS.containsKey(id)) {
                    blocks.add(ForgeRegistries.BLOCKS.getValue(id));
                }
            }
            return blocks;
        }
    }
}
