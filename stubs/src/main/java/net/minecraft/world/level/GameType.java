// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.GameType (only what the mod uses).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int m_46392_() {
        return this.id;
    }

    public String m_46405_() {
        return this.name;
    }

    public boolean m_46407_() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    public boolean m_46408_() {
        return this == CREATIVE;
    }

    public boolean m_46409_() {
        return this == SURVIVAL || this == ADVENTURE;
    }

    public static GameType m_46393_(int id) {
        for (GameType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return SURVIVAL;
    }

    public static GameType m_46402_(String name, GameType fallback) {
        for (GameType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return fallback;
    }
}
