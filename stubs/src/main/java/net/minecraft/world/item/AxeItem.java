// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.AxeItem (only what the mod uses).
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Unlike Minecraft's axe, using it here strips no logs.
 */
public class AxeItem extends DiggerItem {
    private static final TagKey<Block> MINEABLE_WITH_AXE = TagKey.m_203882_(ResourceKey.m_135788_(new ResourceLocation("block")), new ResourceLocation("mineable/axe"));

    public AxeItem(Tier tier, float damage, float speed, Item.Properties properties) {
        super(damage, speed, tier, MINEABLE_WITH_AXE, properties);
    }
}
