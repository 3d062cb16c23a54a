// Stand-in for Minecraft 1.18.2: net.minecraft.world.ticks.LevelTicks (only what the mod uses).
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    private final PriorityQueue<ScheduledTick<T>> queue = new PriorityQueue<>(ScheduledTick.f_193374_);

    public void m_183393_(ScheduledTick<T> tick) {
        this.queue.add(tick);
    }

    public boolean m_183582_(BlockPos pos, T type) {
        for (ScheduledTick<T> tick : this.queue) {
            if (tick.f_193377_().equals(pos) && tick.f_193376_().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public void m_193225_(long gameTime, int maxTicks, BiConsumer<BlockPos, T> runner) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        // Takes due ticks wherever their position lies, while Minecraft runs only ticks in chunks
        // its tick check allows.
        while (!this.queue.isEmpty() && this.queue.peek().f_193378_() <= gameTime && due.size() < maxTicks) {
            due.add(this.queue.poll());
        }
        for (ScheduledTick<T> tick : due) {
            runner.accept(tick.f_193377_(), tick.f_193376_());
        }
    }

    public int m_183574_() {
        return this.queue.size();
    }
}
