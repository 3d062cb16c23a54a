// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.goal.GoalSelector (only what the mod uses).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.util.profiling.ProfilerFiller;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override
        public boolean m_8036_() {
            return false;
        }
    }) {
        @Override
        public boolean m_7620_() {
            return false;
        }
    };

    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Supplier<ProfilerFiller> profiler;
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector(Supplier<ProfilerFiller> profiler) {
        this.profiler = profiler;
    }

    public void m_25352_(int priority, Goal goal) {
        this.availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void m_148096_() {
        this.availableGoals.stream().filter(WrappedGoal::m_7620_).forEach(WrappedGoal::m_8041_);
        this.availableGoals.clear();
        this.lockedFlags.clear();
    }

    public void m_25363_(Goal goal) {
        this.availableGoals.stream().filter(wrapped -> wrapped.m_26015_() == goal).filter(WrappedGoal::m_7620_).forEach(WrappedGoal::m_8041_);
        this.availableGoals.removeIf(wrapped -> wrapped.m_26015_() == goal);
    }

    private static boolean goalContainsAnyFlags(WrappedGoal goal, EnumSet<Goal.Flag> flags) {
        for (Goal.Flag flag : goal.m_7684_()) {
            if (flags.contains(flag)) {
                return true;
            }
        }
        return false;
    }

    private static boolean goalCanBeReplacedForAllFlags(WrappedGoal goal, Map<Goal.Flag, WrappedGoal> locked) {
        for (Goal.Flag flag : goal.m_7684_()) {
            if (!locked.getOrDefault(flag, NO_GOAL).m_26002_(goal)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Minecraft records profiler sections during this tick; this stub stores the profiler supplier
     * but never calls it.
     */
    public void m_25373_() {
        for (WrappedGoal goal : this.availableGoals) {
            if (goal.m_7620_() && (goalContainsAnyFlags(goal, this.disabledFlags) || !goal.m_8045_())) {
                goal.m_8041_();
            }
        }
        this.lockedFlags.entrySet().removeIf(entry -> !entry.getValue().m_7620_());
        for (WrappedGoal goal : this.availableGoals) {
            if (!goal.m_7620_() && !goalContainsAnyFlags(goal, this.disabledFlags) && goalCanBeReplacedForAllFlags(goal, this.lockedFlags) && goal.m_8036_()) {
                for (Goal.Flag flag : goal.m_7684_()) {
                    WrappedGoal previous = this.lockedFlags.getOrDefault(flag, NO_GOAL);
                    previous.m_8041_();
                    this.lockedFlags.put(flag, goal);
                }
                goal.m_8056_();
            }
        }
        this.m_186081_(true);
    }

    public void m_186081_(boolean tickAll) {
        for (WrappedGoal goal : this.availableGoals) {
            if (goal.m_7620_() && (tickAll || goal.m_183429_())) {
                goal.m_8037_();
            }
        }
    }

    public Set<WrappedGoal> m_148105_() {
        return this.availableGoals;
    }

    public Stream<WrappedGoal> m_25386_() {
        return this.availableGoals.stream().filter(WrappedGoal::m_7620_);
    }

    public void m_25355_(Goal.Flag flag) {
        this.disabledFlags.add(flag);
    }

    public void m_25374_(Goal.Flag flag) {
        this.disabledFlags.remove(flag);
    }

    public void m_25360_(Goal.Flag flag, boolean enabled) {
        if (enabled) {
            this.m_25374_(flag);
        } else {
            this.m_25355_(flag);
        }
    }
}
