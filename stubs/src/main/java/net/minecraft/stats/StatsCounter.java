// Stand-in for Minecraft 1.18.2: net.minecraft.stats.StatsCounter (only what the mod uses).
package net.minecraft.stats;

import net.minecraft.world.entity.player.Player;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> f_13013_ = new HashMap<>();

    /** increment */
    public void m_13023_(Player player, Stat<?> stat, int amount) {
        this.m_6085_(player, stat, (int) Math.min((long) this.m_13015_(stat) + (long) amount, Integer.MAX_VALUE));
    }

    /** setValue */
    public void m_6085_(Player player, Stat<?> stat, int value) {
        this.f_13013_.put(stat, value);
    }

    /** getValue(StatType, T) */
    public <T> int m_13017_(StatType<T> type, T value) {
        return type.m_12897_(value) ? this.m_13015_(type.m_12902_(value)) : 0;
    }

    /** getValue(Stat) */
    public int m_13015_(Stat<?> stat) {
        return this.f_13013_.getOrDefault(stat, 0);
    }
}
