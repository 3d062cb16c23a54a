// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.behavior.RunOne (only what the mod uses).
package net.minecraft.world.entity.ai.behavior;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ImmutableMap;
import com.mojang.datafixers.util.Pair;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class RunOne<E extends LivingEntity> extends Behavior<E> {
    private final List<Pair<Behavior<? super E>, Integer>> behaviors;
    private Behavior<? super E> running;

    public RunOne(List<Pair<Behavior<? super E>, Integer>> behaviors) {
        super(ImmutableMap.of());
        this.behaviors = new ArrayList<>(behaviors);
    }

    @Override
    protected void m_6735_(ServerLevel level, E entity, long gameTime) {
        int total = 0;
        for (Pair<Behavior<? super E>, Integer> pair : this.behaviors) {
            total += pair.getSecond();
        }
        // Tries the weighted pick and then only later list entries, in order, unlike the game,
        // which shuffles all entries by weight and tries each until one starts.
        int pick = total <= 0 ? 0 : level.f_46441_.nextInt(total);
        for (Pair<Behavior<? super E>, Integer> pair : this.behaviors) {
            pick -= pair.getSecond();
            if (pick < 0 && pair.getFirst().m_22536_() == Status.STOPPED && pair.getFirst().m_22554_(level, entity, gameTime)) {
                this.running = pair.getFirst();
                return;
            }
        }
    }

    @Override
    protected boolean m_6737_(ServerLevel level, E entity, long gameTime) {
        return this.running != null && this.running.m_22536_() == Status.RUNNING;
    }

    @Override
    protected void m_6725_(ServerLevel level, E entity, long gameTime) {
        if (this.running != null) {
            this.running.m_22558_(level, entity, gameTime);
        }
    }

    @Override
    protected void m_6732_(ServerLevel level, E entity, long gameTime) {
        if (this.running != null && this.running.m_22536_() == Status.RUNNING) {
            this.running.m_22562_(level, entity, gameTime);
        }
        this.running = null;
    }
}
