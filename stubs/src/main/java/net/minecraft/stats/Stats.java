// Stand-in for Minecraft 1.18.2: net.minecraft.stats.Stats (only what the mod uses).
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public class Stats {
    /** ITEM_USED */
    public static final StatType<Item> f_12982_ = new StatType<>("used");
    /** ITEM_PICKED_UP */
    public static final StatType<Item> f_12949_ = new StatType<>("picked_up");
}
