// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.TicketType (only what the mod uses).
package net.minecraft.server.level;

import net.minecraft.util.Unit;

import java.util.Comparator;

public class TicketType<T> {
    /** START */
    public static final TicketType<Unit> f_9442_ = m_9462_("start", (a, b) -> 0);
    /** POST_TELEPORT: keeps the destination chunk of a teleported entity (by entity id) loaded for a few ticks. */
    public static final TicketType<Integer> f_9448_ = new TicketType<>("post_teleport", Integer::compareTo, 5L);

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
