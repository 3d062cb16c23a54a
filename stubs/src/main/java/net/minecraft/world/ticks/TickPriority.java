// Stand-in for Minecraft 1.18.2: net.minecraft.world.ticks.TickPriority (only what the mod uses).
package net.minecraft.world.ticks;

public enum TickPriority {
    EXTREMELY_HIGH(-3),
    VERY_HIGH(-2),
    HIGH(-1),
    NORMAL(0),
    LOW(1),
    VERY_LOW(2),
    EXTREMELY_LOW(3);

    private final int value;

    TickPriority(int value) {
        this.value = value;
    }

    public int m_193445_() {
        return this.value;
    }
}
