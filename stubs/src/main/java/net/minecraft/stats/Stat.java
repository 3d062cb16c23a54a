// Stand-in for Minecraft 1.18.2: net.minecraft.stats.Stat (only what the mod uses).
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    protected Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Stat{name=" + this.type.name() + ":" + this.value + "}";
    }
}
