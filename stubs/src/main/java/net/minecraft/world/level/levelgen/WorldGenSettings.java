// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.levelgen.WorldGenSettings (only what the mod uses).
package net.minecraft.world.level.levelgen;

public class WorldGenSettings {
    private final long seed;
    private final boolean generateFeatures;
    private final boolean generateBonusChest;

    /**
     * This constructor takes no dimension registry, unlike the game's public constructor, which
     * also takes the level stems.
     */
    public WorldGenSettings(long seed, boolean generateFeatures, boolean generateBonusChest) {
        this.seed = seed;
        this.generateFeatures = generateFeatures;
        this.generateBonusChest = generateBonusChest;
    }

    public long m_64619_() {
        return this.seed;
    }

    public boolean m_64657_() {
        return this.generateFeatures;
    }

    public boolean m_64660_() {
        return this.generateBonusChest;
    }
}
