// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.dimension.DimensionType (only what the mod uses).
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceLocation;

public class DimensionType {
    public static final ResourceLocation f_63841_ = new ResourceLocation("overworld");

    private final int minY;
    private final int height;
    private final boolean hasCeiling;

    public DimensionType(int minY, int height, boolean hasCeiling) {
        this.minY = minY;
        this.height = height;
        this.hasCeiling = hasCeiling;
    }

    public int m_156648_() {
        return this.minY;
    }

    public int m_156651_() {
        return this.height;
    }

    public boolean m_63946_() {
        return this.hasCeiling;
    }
}
