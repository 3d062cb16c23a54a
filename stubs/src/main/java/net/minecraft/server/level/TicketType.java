// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.TicketType (only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;

import java.util.Comparator;

public class TicketType<T> {
    /** START */
    public static final TicketType<Unit> f_9442_ = m_9462_("start", (a, b) -> 0);
    /** FORCED */
    public static final TicketType<ChunkPos> f_9448_ = m_9462_("forced", Comparator.comparingLong(ChunkPos::m_45588_));

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    /** create */
    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
