// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.state.properties.ChestType (only what the mod uses).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum ChestType implements StringRepresentable {
    SINGLE("single"),
    LEFT("left"),
    RIGHT("right");

    private final String name;

    ChestType(String name) {
        this.name = name;
    }

    public ChestType m_61486_() {
        return this == SINGLE ? SINGLE : this == LEFT ? RIGHT : LEFT;
    }

    @Override
    public String m_7912_() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
