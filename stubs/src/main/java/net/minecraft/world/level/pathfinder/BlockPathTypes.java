// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.pathfinder.BlockPathTypes (only what the mod uses).
package net.minecraft.world.level.pathfinder;

/**
 * Holds only part of the game's types.
 */
public enum BlockPathTypes {
    BLOCKED(-1.0F),
    OPEN(0.0F),
    WALKABLE(0.0F),
    WATER(8.0F),
    LAVA(-1.0F),
    DOOR_OPEN(0.0F),
    DOOR_WOOD_CLOSED(-1.0F),
    FENCE(-1.0F);

    private final float malus;

    BlockPathTypes(float malus) {
        this.malus = malus;
    }

    public float m_77124_() {
        return this.malus;
    }
}
