// Stand-in for Minecraft 1.18.2: net.minecraft.stats.Stats (only what the mod uses).
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public class Stats {
    /** ITEM_USED */
    public static final StatType<Item> f_12982_ = new StatType<>("used");
    /** BLOCK_MINED */
    public static final StatType<net.minecraft.world.level.block.Block> f_12949_ = new StatType<>("mined");
}
