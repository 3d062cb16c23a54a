// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.DyeItem (only what the mod uses).
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

/**
 * Minecraft's dye also dyes a sheep it is used on; this stub has no such step.
 */
public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> ITEM_BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor dyeColor;

    public DyeItem(DyeColor color, Item.Properties properties) {
        super(properties);
        this.dyeColor = color;
        ITEM_BY_COLOR.put(color, this);
    }

    public DyeColor m_41089_() {
        return this.dyeColor;
    }

    public static DyeItem m_41082_(DyeColor color) {
        return ITEM_BY_COLOR.get(color);
    }
}
