// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.state.StateHolder (only what the mod uses).
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final ImmutableMap<Property<?>, Comparable<?>> values;
    /** Every state of the same owner, keyed by its values; filled in by StateDefinition. */
    Map<Map<Property<?>, Comparable<?>>, S> siblings;

    /**
     * Unlike Minecraft's constructor, this one takes no codec. Other states come from a map that
     * StateDefinition fills in, not from a neighbour table, so setting a property before that
     * throws the not-allowed error.
     */
    protected StateHolder(O owner, ImmutableMap<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = values;
    }

    public Collection<Property<?>> m_61147_() {
        return this.values.keySet();
    }

    public boolean m_61138_(Property<?> property) {
        return this.values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.f_61112_);
        }
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> m_61145_(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        return value == null ? Optional.empty() : Optional.of(property.m_61709_().cast(value));
    }

    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        Comparable<?> current = this.values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this.f_61112_);
        }
        if (current.equals(value)) {
            return self();
        }
        Map<Property<?>, Comparable<?>> key = new HashMap<>(this.values);
        key.put(property, value);
        S state = this.siblings == null ? null : this.siblings.get(key);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.f_61112_ + ", it is not an allowed value");
        }
        return state;
    }

    public <T extends Comparable<T>> S m_61122_(Property<T> property) {
        T current = this.m_61143_(property);
        Iterator<T> it = property.m_6908_().iterator();
        while (it.hasNext()) {
            if (it.next().equals(current)) {
                T next = it.hasNext() ? it.next() : property.m_6908_().iterator().next();
                return this.m_61124_(property, next);
            }
        }
        return self();
    }

    public ImmutableMap<Property<?>, Comparable<?>> m_61148_() {
        return this.values;
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(this.f_61112_));
        if (!this.values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : this.values.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(e.getKey().m_61708_()).append('=').append(valueName(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
