package selnenor.vault.core.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraftforge.eventbus.api.EventPriority;

/**
 * One of the mod's own events. Listeners register under an owner (any object, usually the
 * objective, modifier or task that listens, or its UUID) and are all removed at once by
 * release(owner). Filtered views (children made by filter, such as in(world) or pre()) hold
 * listeners that only see data passing every filter on their way up to the event that is
 * invoked. Within one invocation listeners run by priority (HIGHEST first), then by order (higher
 * first, 0 unless given), then in registration order.
 *
 * @param <E> the event's own type, returned by filters and createChild
 * @param <T> the data handed to listeners and returned by invoke
 */
public abstract class Event<E extends Event<E, T>, T> {

    /**
     * Numbers listeners in registration order across all events and their views.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final List<Event<E, T>> children = new CopyOnWriteArrayList<>();
    private final Map<EventPriority, List<Registration<T>>> listeners = new EnumMap<>(EventPriority.class);
    /**
     * The condition of a filtered view, or null for an event that passes on all data.
     */
    private Predicate<T> filter;

    protected Event() {
    }

    /**
     * A view of the parent event; filter attaches it to the parent.
     */
    protected Event(E parent) {
    }

    /**
     * A new event of the same type with this one as parent. Subclasses return new Self(this).
     */
    public abstract E createChild();

    /**
     * A child that only passes on data matching the predicate.
     */
    public E filter(Predicate<T> predicate) {
        E child = this.createChild();
        Event<E, T> event = child;
        event.filter = predicate;
        this.children.add(event);
        return child;
    }

    private boolean accepts(T data) {
        return this.filter == null || this.filter.test(data);
    }

    public void register(Object owner, Consumer<T> listener) {
        this.register(owner, EventPriority.NORMAL, listener);
    }

    public void register(Object owner, EventPriority priority, Consumer<T> listener) {
        this.register(owner, priority, listener, 0);
    }

    /**
     * Registers with NORMAL priority and an order within it: listeners with a higher order run
     * first, so a negative order runs after the listeners registered without one.
     */
    public void register(Object owner, Consumer<T> listener, int order) {
        this.register(owner, EventPriority.NORMAL, listener, order);
    }

    private void register(Object owner, EventPriority priority, Consumer<T> listener, int order) {
        synchronized (this.listeners) {
            this.listeners.computeIfAbsent(priority, p -> new ArrayList<>())
                    .add(new Registration<>(owner, order, SEQUENCE.getAndIncrement(), listener));
        }
    }

    /**
     * Removes every listener of the owner from this event and all its filtered views. Views left
     * without listeners are dropped.
     */
    public void release(Object owner) {
        synchronized (this.listeners) {
            for (List<Registration<T>> list : this.listeners.values()) {
                list.removeIf(entry -> entry.owner().equals(owner));
            }

            this.listeners.values().removeIf(List::isEmpty);
        }

        for (Event<E, T> child : this.children) {
            child.release(owner);

            if (child.isEmpty()) {
                this.children.remove(child);
            }
        }
    }

    /**
     * True when neither this event nor any of its views has a listener.
     */
    public boolean isEmpty() {
        synchronized (this.listeners) {
            if (!this.listeners.isEmpty()) {
                return false;
            }
        }

        return this.children.isEmpty();
    }

    /**
     * Hands the data to every listener of this event and of each view whose filters accept it,
     * priority by priority, and returns the data (listeners may have changed it).
     */
    public T invoke(T data) {
        for (EventPriority priority : EventPriority.values()) {
            this.invoke(data, priority);
        }

        return data;
    }

    /**
     * Runs only the listeners registered with the given priority.
     */
    protected void invoke(T data, EventPriority priority) {
        List<Registration<T>> targets = new ArrayList<>();
        this.collect(data, priority, targets);
        targets.sort((a, b) -> a.order() != b.order() ? Integer.compare(b.order(), a.order()) : Long.compare(a.sequence(), b.sequence()));

        for (Registration<T> target : targets) {
            target.listener().accept(data);
        }
    }

    private void collect(T data, EventPriority priority, List<Registration<T>> targets) {
        synchronized (this.listeners) {
            List<Registration<T>> list = this.listeners.get(priority);

            if (list != null) {
                targets.addAll(list);
            }
        }

        for (Event<E, T> child : this.children) {
            if (child.accepts(data)) {
                child.collect(data, priority, targets);
            }
        }
    }

    private record Registration<T>(Object owner, int order, long sequence, Consumer<T> listener) {
    }
}
