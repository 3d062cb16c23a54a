// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.ai.Brain (only what the mod uses).
package net.minecraft.world.entity.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Dynamic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.schedule.Activity;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();
    private final Map<Integer, Map<Activity, Set<Behavior<? super E>>>> availableBehaviorsByPriority = new TreeMap<>();
    private final Map<Activity, Set<Pair<MemoryModuleType<?>, MemoryStatus>>> activityRequirements = new HashMap<>();
    private final Map<Activity, Set<MemoryModuleType<?>>> activityMemoriesToEraseWhenStopped = new HashMap<>();
    private Set<Activity> coreActivities = new HashSet<>();
    private final Set<Activity> activeActivities = new HashSet<>();
    private Activity defaultActivity = Activity.f_37979_;

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes) {
        for (MemoryModuleType<?> type : memoryTypes) {
            this.memories.put(type, Optional.empty());
        }
    }

    public static <E extends LivingEntity> Provider<E> m_21923_(Collection<? extends MemoryModuleType<?>> memoryTypes) {
        return new Provider<>(memoryTypes);
    }

    public boolean m_21874_(MemoryModuleType<?> type) {
        return this.m_21876_(type, MemoryStatus.VALUE_PRESENT);
    }

    public <U> void m_21936_(MemoryModuleType<U> type) {
        if (this.memories.containsKey(type)) {
            this.memories.put(type, Optional.empty());
        }
    }

    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        this.memories.put(type, Optional.ofNullable(value));
    }

    /**
     * Stores the value for any type, registered or not, and with no expiry; the game writes only
     * memories the brain was built with.
     */
    public <U> void m_21886_(MemoryModuleType<U> type, Optional<? extends U> value) {
        this.memories.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) {
        Optional<?> value = this.memories.get(type);
        return value == null ? Optional.empty() : (Optional<U>) value;
    }

    /**
     * An unregistered type counts as VALUE_ABSENT here; the game answers false for every status of
     * such a type.
     */
    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = this.memories.get(type);
        if (value == null) {
            return status == MemoryStatus.VALUE_ABSENT;
        }
        return status == MemoryStatus.REGISTERED || status == MemoryStatus.VALUE_PRESENT && value.isPresent() || status == MemoryStatus.VALUE_ABSENT && value.isEmpty();
    }

    public void m_21930_(Set<Activity> activities) {
        this.coreActivities = activities;
    }

    public boolean m_21954_(Activity activity) {
        return this.activeActivities.contains(activity);
    }

    public void m_21944_(Activity activity) {
        this.defaultActivity = activity;
    }

    public void m_21962_() {
        this.m_21889_(this.defaultActivity);
    }

    public void m_21889_(Activity activity) {
        if (this.activityRequirementsAreMet(activity)) {
            this.setActiveActivity(activity);
        } else {
            this.setActiveActivity(this.defaultActivity);
        }
    }

    private void setActiveActivity(Activity activity) {
        if (!this.activeActivities.contains(activity)) {
            for (Activity old : this.activeActivities) {
                if (!this.coreActivities.contains(old)) {
                    Set<MemoryModuleType<?>> erase = this.activityMemoriesToEraseWhenStopped.get(old);
                    if (erase != null) {
                        for (MemoryModuleType<?> type : erase) {
                            this.m_21936_(type);
                        }
                    }
                }
            }
            this.activeActivities.clear();
            this.activeActivities.addAll(this.coreActivities);
            this.activeActivities.add(activity);
        }
    }

    public void m_21926_(List<Activity> activities) {
        for (Activity activity : activities) {
            if (this.activityRequirementsAreMet(activity)) {
                this.setActiveActivity(activity);
                break;
            }
        }
    }

    public void m_21891_(Activity activity, int priorityStart, ImmutableList<? extends Behavior<? super E>> behaviors) {
        List<Pair<Integer, ? extends Behavior<? super E>>> list = new ArrayList<>();
        int priority = priorityStart;
        for (Behavior<? super E> behavior : behaviors) {
            list.add(Pair.of(priority++, behavior));
        }
        this.addActivity(activity, list, new HashSet<>(), new HashSet<>());
    }

    public void m_21903_(Activity activity, ImmutableList<? extends Pair<Integer, ? extends Behavior<? super E>>> behaviors, Set<Pair<MemoryModuleType<?>, MemoryStatus>> requirements) {
        this.addActivity(activity, new ArrayList<>(behaviors), requirements, new HashSet<>());
    }

    private void addActivity(Activity activity, List<? extends Pair<Integer, ? extends Behavior<? super E>>> behaviors, Set<Pair<MemoryModuleType<?>, MemoryStatus>> requirements,
            Set<MemoryModuleType<?>> eraseWhenStopped) {
        this.activityRequirements.put(activity, requirements);
        if (!eraseWhenStopped.isEmpty()) {
            this.activityMemoriesToEraseWhenStopped.put(activity, eraseWhenStopped);
        }
        for (Pair<Integer, ? extends Behavior<? super E>> pair : behaviors) {
            this.availableBehaviorsByPriority.computeIfAbsent(pair.getFirst(), p -> new LinkedHashMap<>()).computeIfAbsent(activity, a -> new java.util.LinkedHashSet<>()).add(pair.getSecond());
        }
    }

    private boolean activityRequirementsAreMet(Activity activity) {
        Set<Pair<MemoryModuleType<?>, MemoryStatus>> requirements = this.activityRequirements.get(activity);
        if (requirements == null) {
            return false;
        }
        for (Pair<MemoryModuleType<?>, MemoryStatus> requirement : requirements) {
            if (!this.m_21876_(requirement.getFirst(), requirement.getSecond())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ticks behaviours only; the game's tick also drops expired memories and ticks sensors first,
     * and this stub has neither.
     */
    public void m_21865_(ServerLevel level, E entity) {
        long gameTime = level.m_46467_();
        for (Map<Activity, Set<Behavior<? super E>>> byActivity : this.availableBehaviorsByPriority.values()) {
            for (Map.Entry<Activity, Set<Behavior<? super E>>> entry : byActivity.entrySet()) {
                if (this.activeActivities.contains(entry.getKey())) {
                    for (Behavior<? super E> behavior : entry.getValue()) {
                        if (behavior.m_22536_() == Behavior.Status.STOPPED) {
                            behavior.m_22554_(level, entity, gameTime);
                        }
                    }
                }
            }
        }
        for (Map<Activity, Set<Behavior<? super E>>> byActivity : this.availableBehaviorsByPriority.values()) {
            for (Set<Behavior<? super E>> set : byActivity.values()) {
                for (Behavior<? super E> behavior : set) {
                    if (behavior.m_22536_() == Behavior.Status.RUNNING) {
                        behavior.m_22558_(level, entity, gameTime);
                    }
                }
            }
        }
    }

    public void m_21933_(ServerLevel level, E entity) {
        long gameTime = entity.f_19853_.m_46467_();
        for (Map<Activity, Set<Behavior<? super E>>> byActivity : this.availableBehaviorsByPriority.values()) {
            for (Set<Behavior<? super E>> set : byActivity.values()) {
                for (Behavior<? super E> behavior : set) {
                    if (behavior.m_22536_() == Behavior.Status.RUNNING) {
                        behavior.m_22562_(level, entity, gameTime);
                    }
                }
            }
        }
    }

    public static final class Provider<E extends LivingEntity> {
        private final Collection<? extends MemoryModuleType<?>> memoryTypes;

        Provider(Collection<? extends MemoryModuleType<?>> memoryTypes) {
            this.memoryTypes = memoryTypes;
        }

        /**
         * Ignores the Dynamic and always returns an empty brain, where the game decodes saved
         * memories from it.
         */
        public Brain<E> m_22073_(Dynamic<?> dynamic) {
            return new Brain<>(this.memoryTypes);
        }
    }
}
