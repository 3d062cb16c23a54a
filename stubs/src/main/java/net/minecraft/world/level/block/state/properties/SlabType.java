// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.state.properties.SlabType (only what the mod uses).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/**
 * toString gives the constant name, such as TOP, unlike Minecraft, which gives the lowercase name.
 */
public enum SlabType implements StringRepresentable {
    TOP("top"),
    BOTTOM("bottom"),
    DOUBLE("double");

    private final String name;

    SlabType(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return this.name;
    }
}
