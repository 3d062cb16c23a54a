// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.MobCategory (only what the mod uses).
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", 70, false, false, 128),
    CREATURE("creature", 10, true, true, 128),
    AMBIENT("ambient", 15, true, false, 128),
    AXOLOTLS("axolotls", 5, true, false, 128),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false, 128),
    WATER_CREATURE("water_creature", 5, true, false, 128),
    WATER_AMBIENT("water_ambient", 20, true, false, 64),
    MISC("misc", -1, true, true, 128);

    private final String name;
    private final int max;
    private final boolean isFriendly;
    private final boolean isPersistent;
    private final int despawnDistance;

    MobCategory(String name, int max, boolean isFriendly, boolean isPersistent, int despawnDistance) {
        this.name = name;
        this.max = max;
        this.isFriendly = isFriendly;
        this.isPersistent = isPersistent;
        this.despawnDistance = despawnDistance;
    }

    public String m_21607_() {
        return this.name;
    }

    public int m_21608_() {
        return this.max;
    }

    public boolean m_21609_() {
        return this.isFriendly;
    }

    public boolean m_21610_() {
        return this.isPersistent;
    }

    public int m_21611_() {
        return this.despawnDistance;
    }
}
