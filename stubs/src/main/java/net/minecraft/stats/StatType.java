// Stand-in for Minecraft 1.18.2: net.minecraft.stats.StatType (only what the mod uses).
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();

    /**
     * Unlike Minecraft's StatType, which takes a registry, this stub takes a name.
     */
    public StatType(String name) {
        this.name = name;
    }

    /** contains */
    public boolean m_12897_(T value) {
        return this.map.containsKey(value);
    }

    /** get */
    public Stat<T> m_12902_(T value) {
        return this.map.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public String name() {
        return this.name;
    }
}
