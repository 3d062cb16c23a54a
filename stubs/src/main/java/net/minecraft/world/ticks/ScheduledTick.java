// Stand-in for Minecraft 1.18.2: net.minecraft.world.ticks.ScheduledTick (only what the mod uses).
package net.minecraft.world.ticks;

import java.util.Comparator;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T f_193376_, BlockPos f_193377_, long f_193378_, TickPriority f_193379_, long f_193380_) {
    public static final Comparator<ScheduledTick<?>> f_193374_ = (a, b) -> {
        int byTime = Long.compare(a.f_193378_, b.f_193378_);
        if (byTime != 0) {
            return byTime;
        }
        int byPriority = a.f_193379_.compareTo(b.f_193379_);
        return byPriority != 0 ? byPriority : Long.compare(a.f_193380_, b.f_193380_);
    };

    public ScheduledTick(T type, BlockPos pos, long triggerTick, long subTickOrder) {
        this(type, pos, triggerTick, TickPriority.NORMAL, subTickOrder);
    }
}
